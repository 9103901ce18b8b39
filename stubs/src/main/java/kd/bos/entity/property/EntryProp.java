// Stand-in of the Kingdee platform (kd.bos): a property holding an entry (rows of a child table).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name) {
        this(name, new DynamicObjectType(name));
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
