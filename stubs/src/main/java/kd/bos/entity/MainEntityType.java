// Stand-in of the Kingdee platform (kd.bos): an entity's type: its name, and the properties the rows it is made over hold.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    /** Held here, so the properties these rows give stay. */
    private List<DynamicObject> rows;

    public MainEntityType(String name) {
        super(name);
    }

    public MainEntityType(String name, List<DynamicObject> rows) {
        super(name);
        this.rows = rows;
        rows.forEach(this::addRow);
    }
}
