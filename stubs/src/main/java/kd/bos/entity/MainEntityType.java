// Stand-in of the Kingdee platform (kd.bos): an entity's type; here only its name.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    private List<DynamicObject> rows;

    /** A type over these rows (held here, so the properties they give stay). */
    public MainEntityType(String name, List<DynamicObject> rows) {
        super(name);
        this.rows = rows;
        rows.forEach(this::addRow);
    }
}
