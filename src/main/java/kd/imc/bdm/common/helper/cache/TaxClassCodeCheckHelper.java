/*
 * Looks up tax classification codes in er_taxclasscode by mergecode and drops summary items
 * flagged ishzx. geTaxCode fetches one code through the cached single load. getTaxClassCodeObjMap
 * loads every record without the cache and indexes the non-summary ones by mergecode.
 */
package kd.imc.bdm.common.helper.cache;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税收分类编码(er_taxclasscode，mergecode为19位编码，ishzx为汇总项)
 */
public final class TaxClassCodeCheckHelper {

    /**
     * Both loads share this field list, so a single result and the map values expose the same
     * properties.
     */
    private static final String FIELDS = "number,mergecode,simplename,taxrate,vatspecialmanagement,ishzx";

    private TaxClassCodeCheckHelper() {
    }

    /**
     * 可开票的税收分类编码（非汇总项），不存在时为null
     */
    public static DynamicObject geTaxCode(String mergeCode) {
        if (StringUtils.isBlank(mergeCode)) {
            return null;
        }
        DynamicObject taxCode = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", FIELDS,
                new QFilter("mergecode", "=", mergeCode.trim()).toArray());
        // A summary item is reported as null, the same as a code that does not exist.
        return taxCode == null || taxCode.getBoolean("ishzx") ? null : taxCode;
    }

    /**
     * 全部可开票的税收分类编码：编码 -> 税收分类编码
     */
    public static Map<String, DynamicObject> getTaxClassCodeObjMap() {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject taxCode : BusinessDataServiceHelper.load("er_taxclasscode", FIELDS, null)) {
            if (!taxCode.getBoolean("ishzx")) {
                // If two non-summary records share a mergecode, the one loaded later replaces the
                // earlier one in the map.
                map.put(taxCode.getString("mergecode"), taxCode);
            }
        }
        return map;
    }
}
