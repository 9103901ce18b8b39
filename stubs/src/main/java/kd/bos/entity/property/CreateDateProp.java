// Stand-in of the Kingdee platform (kd.bos): the creation-time property of a row.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CreateDateProp extends DynamicProperty {

    public CreateDateProp(String name) {
        super(name, Date.class);
    }
}
