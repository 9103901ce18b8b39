/*
 * Loads the materials of one organization that match given names, numbers or material types, and
 * keeps the result in a thread-local slot for the calling thread. getInstance overwrites that slot
 * but never empties it, so clear must be called afterwards. A separate static query reads a
 * material's unit conversion rows.
 */
package kd.imc.bdm.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料(bd_material)信息：导入开票申请时按名称、编码、物料类型预先取出物料（当前线程内有效，用完clear）；物料的计量单位换算(bd_multimeasureunit)
 */
public final class MaterialInfoUtil {

    private static final ThreadLocal<MaterialInfoUtil> INSTANCE = new ThreadLocal<>();

    private final DynamicObject[] materials;

    private MaterialInfoUtil(DynamicObject[] materials) {
        this.materials = materials;
    }

    /**
     * 取出组织可用的、名称或编码或物料类型在给定范围内的物料，作为当前线程的物料信息
     *
     * @param includeDisabled 是否包含已禁用的物料
     */
    public static MaterialInfoUtil getInstance(long orgId, Set<String> names, Set<String> numbers, Set<String> materialTypes,
            boolean includeDisabled) {
        // A match on any of the three sets is enough (OR). The result is then limited to materials
        // created by orgId and, unless includeDisabled is set, to enabled ones.
        QFilter filter = new QFilter("name", "in", names).or(new QFilter("number", "in", numbers))
                .or(new QFilter("materialtype", "in", materialTypes));
        filter = new QFilter("createorg.id", "=", orgId).and(filter);
        if (!includeDisabled) {
            filter.and("enable", "=", "1");
        }
        MaterialInfoUtil instance = new MaterialInfoUtil(BusinessDataServiceHelper.load("bd_material",
                "number,name,materialtype,baseunit,modelnum,enable,createorg", filter.toArray()));
        // Each call replaces the thread's previous instance.
        INSTANCE.set(instance);
        return instance;
    }

    /**
     * 清除当前线程的物料信息
     */
    public static void clear() {
        INSTANCE.remove();
    }

    /**
     * 物料的计量单位换算（measureunitid为源单位）
     *
     * @param destUnitId 目标单位，为空时不限
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, Object destUnitId) {
        QFilter filter = new QFilter("materialid.id", "=", materialId);
        // A null destUnitId returns the conversions to every target unit.
        if (destUnitId != null) {
            filter.and("desmuid.id", "=", destUnitId);
        }
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "materialid,measureunitid,desmuid,numerator,denominator",
                filter.toArray());
    }
}
