/*
 * Holds the allowed decimal VAT rates for request validation.
 */
package kd.imc.sim.common.utils;

/**
 * 开票接口报文校验的取值范围
 */
public final class ApiVerifyUtil {

    /** 增值税可用的税率（小数写法） */
    private static final String[] FLOAT_TAX_RATES = {"0", "0.01", "0.015", "0.03", "0.04", "0.05", "0.06", "0.09", "0.1",
            "0.11", "0.13", "0.16", "0.17"};

    private ApiVerifyUtil() {
    }

    public static String[] getFloatTaxRate() {
        // Returns a copy, so callers cannot alter the shared array.
        return FLOAT_TAX_RATES.clone();
    }
}
