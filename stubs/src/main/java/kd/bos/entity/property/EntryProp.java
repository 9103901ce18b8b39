// Stand-in of the Kingdee platform (kd.bos): a property holding an entry (rows of a child table).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        super(name, DynamicObjectCollection.class);
    }
}
