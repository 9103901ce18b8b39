// Stand-in of the Kingdee platform (kd.bos): an entity's type: its name, and the fields of the stored rows it was made from.
package kd.bos.entity;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    /** Rows the type was made from, held so that their fields stay its properties. */
    private List<DynamicObject> rows = Collections.emptyList();

    public MainEntityType(String name) {
        super(name);
    }

    public MainEntityType(String name, List<DynamicObject> rows) {
        super(name);
        this.rows = rows;
        rows.forEach(this::addRow);
    }
}
