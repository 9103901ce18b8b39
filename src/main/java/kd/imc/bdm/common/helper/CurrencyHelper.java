/*
 * Classifies a currency as foreign by comparing its number with CNY.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别(bd_currency)
 */
public final class CurrencyHelper {

    /** 人民币 */
    private static final String CNY = "CNY";

    private CurrencyHelper() {
    }

    /**
     * 是否外币（非人民币）；currency为币别或币别id，为空时不是外币
     */
    public static boolean isFrom(Object currency) {
        if (currency == null) {
            return false;
        }
        // An argument that is not a DynamicObject is treated as a bd_currency id and loaded. An id
        // with no record counts as not foreign, and the number comparison ignores case.
        DynamicObject curr = currency instanceof DynamicObject ? (DynamicObject) currency
                : BusinessDataServiceHelper.loadSingle(currency, "bd_currency", "number");
        return curr != null && !CNY.equalsIgnoreCase(curr.getString("number"));
    }
}
