// Stand-in of the Kingdee platform (kd.bos): a property holding a base-data reference (another row).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name) {
        super(name, DynamicObject.class);
    }
}
