/*
 * Loads, in one query, the goods items usable by an org whose name or number is in a given set,
 * and keys them by that field's value.
 */
package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 组织可用的商品信息（开票项 bdm_goods_info）按名称或编号批量取出
 */
public final class GoodsInfoCacheHelper {

    private static final String FIELDS = "name,number,taxrate,taxcode,privilegeflag,privilegetype,specifications,unit,createorg";

    private GoodsInfoCacheHelper() {
    }

    /**
     * @param field 按哪个字段取："name" 或 "number"
     * @return 字段值 -> 商品信息（同值多条时取先找到的一条）
     */
    public static Map<String, DynamicObject> getGoodsInfo(String field, long orgId, Set<String> values) {
        // A null or empty value set returns an empty mutable map without querying.
        Map<String, DynamicObject> result = new HashMap<>(values == null ? 0 : values.size());
        if (values == null || values.isEmpty()) {
            return result;
        }
        // field goes into the filter as given. It must be a real field, and for the map key it
        // must be one of the loaded FIELDS, which include name and number.
        QFilter filter = ImcBaseDataHelper.getGoodsInfoFilter(orgId).and(field, "in", values);
        for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", FIELDS, filter.toArray())) {
            // When several records share a value, putIfAbsent keeps the first one loaded, so load
            // order decides which is kept.
            result.putIfAbsent(goods.getString(field), goods);
        }
        return result;
    }
}
