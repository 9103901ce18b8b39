/*
 * Copies data between a form's data model and business objects. In one direction it walks the
 * object's properties and writes plain fields and entry rows into the model. In the other it
 * creates a new object of a named entity and copies the model's data entity into it through
 * DynamicObjectUtil.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 界面数据与业务对象互填
 */
public final class ModelUtil {

    private ModelUtil() {
    }

    /**
     * 把业务对象的字段与分录填到界面（不含主键）
     */
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject dynamicObject, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String field = property.getName();
            // The primary key is skipped so the form keeps its own id.
            if ("id".equals(field)) {
                continue;
            }
            Object value = dynamicObject.get(field);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                // Existing entry rows are deleted first so the model ends up with exactly the
                // source rows; an empty source leaves the entry empty.
                model.deleteEntryData(field);
                if (rows.isEmpty()) {
                    continue;
                }
                // Rows are created up front and then filled by index i, so row i of the source
                // maps to row i of the form; id and seq are skipped in each row.
                model.batchCreateNewEntryRow(field, rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    for (IDataEntityProperty rowProperty : row.getDataEntityType().getProperties()) {
                        if (!"id".equals(rowProperty.getName()) && !"seq".equals(rowProperty.getName())) {
                            model.setValue(rowProperty.getName(), row.get(rowProperty.getName()), i);
                        }
                    }
                }
            } else {
                model.setValue(field, value);
            }
        }
    }

    /**
     * 界面上的数据（含分录）转为该实体的新对象
     */
    public static DynamicObject getModelValue2DynamicObject(String entityName, AbstractFormPlugin plugin) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
        DynamicObjectUtil.copyDynamicObject(plugin.getModel().getDataEntity(true), target, true, true, true);
        return target;
    }
}
