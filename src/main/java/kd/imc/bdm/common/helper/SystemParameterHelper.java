/*
 * Reads per-organization application parameters from bos_sysparameter. The private getValue
 * returns the trimmed paramvalue, or null when the record is missing or blank. The two public
 * readers turn that text into a boolean switch or into an Integer, text or default value.
 */
package kd.imc.bdm.common.helper;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用的系统参数（按组织）：bos_sysparameter 的 app（应用）、org、paramkey、paramvalue
 */
public final class SystemParameterHelper {

    /** 未设置时的默认值 */
    private static final Map<String, Object> DEFAULTS = Collections.singletonMap("mail_attachement_size", 10);

    private SystemParameterHelper() {
    }

    /**
     * 基础资料(bdm)的开关参数，未设置为false
     */
    public static boolean getBdmParameterBoolean(long orgId, String key) {
        String value = getValue("bdm", orgId, key);
        // Only "true" in any case or "1" gives true, so missing, blank or any other text reads as
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 开票(invsm)参数：整数值为Integer，其余为文本；未设置时取默认值
     */
    public static Object getInvsmParameterValue(long orgId, String key) {
        String value = getValue("invsm", orgId, key);
        if (value == null) {
            // mail_attachement_size falls back to 10. Any other key with no value gives null.
            return DEFAULTS.get(key);
        }
        // An optional minus and 1 to 9 digits always fit in an int. "20" becomes 20 and "0012"
        // becomes 12, while a 10-digit value stays text rather than overflowing.
        return value.matches("-?\\d{1,9}") ? Integer.valueOf(value) : value;
    }

    private static String getValue(String app, long orgId, String key) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_sysparameter", "paramvalue",
                new QFilter("app", "=", app).and("org", "=", orgId).and("paramkey", "=", key).toArray());
        return param == null || StringUtils.isBlank(param.getString("paramvalue")) ? null : param.getString("paramvalue").trim();
    }
}
