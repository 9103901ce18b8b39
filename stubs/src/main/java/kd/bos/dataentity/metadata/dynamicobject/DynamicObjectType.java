// Stand-in of the Kingdee platform (kd.bos): the type of a data row; its entity name, and its properties taken from the values its rows hold
// and the fields the registry declares for it (always its primary key id).
package kd.bos.dataentity.metadata.dynamicobject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Registry;

public class DynamicObjectType {

    private final String name;
    private final List<WeakReference<DynamicObject>> rows = new ArrayList<>();
    private int purgeAt = 64;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    /** Called by each row made with this type (schemaless: the properties are the fields its rows hold). */
    public synchronized void addRow(DynamicObject row) {
        if (rows.size() >= purgeAt) {
            rows.removeIf(ref -> ref.get() == null);
            purgeAt = Math.max(64, rows.size() * 2);
        }
        rows.add(new WeakReference<>(row));
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (WeakReference<DynamicObject> ref : rows) {
            DynamicObject row = ref.get();
            if (row == null) {
                continue;
            }
            for (Map.Entry<String, Object> field : row.values().entrySet()) {
                String key = field.getKey();
                Object value = field.getValue();
                IDataEntityProperty known = properties.get(key);
                if (known != null && (known.getPropertyType() != Object.class || value == null)) {
                    continue;
                }
                if (known != null) {
                    properties.remove(known);
                }
                properties.add(property(key, value));
            }
        }
        if (properties.get("id") == null) {
            // every entity and entry has its primary key
            properties.add(new DynamicProperty("id", Long.class));
        }
        // the fields the entity's metadata declares (registry kind "fields", comma separated, "entry[]" an entry) that no row holds yet
        for (String fields : Registry.names("fields", name)) {
            for (String field : fields.split(",")) {
                String key = field.endsWith("[]") ? field.substring(0, field.length() - 2) : field;
                if (properties.get(key) == null) {
                    properties.add(field.endsWith("[]") ? new EntryProp(key) : new DynamicProperty(key, Object.class));
                }
            }
        }
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }

    private static DynamicProperty property(String key, Object value) {
        if (value instanceof DynamicObject) {
            return new BasedataProp(key);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection entry = (DynamicObjectCollection) value;
            return new EntryProp(key, entry.isEmpty() ? entry.getDynamicObjectType() : entry.get(0).getDataEntityType());
        }
        if (value instanceof Date && ("createtime".equals(key) || "createdate".equals(key))) {
            return new CreateDateProp(key);
        }
        return new DynamicProperty(key, value == null ? Object.class : value.getClass());
    }
}
