/*
 * Currency constants; CHW holds the ISO code for renminbi.
 */
package kd.imc.bdm.common.constant;

/**
 * 币别
 */
public final class CurrencyConstant {

    /** 人民币的币别编码 */
    public static final String CHW = "CNY";

    private CurrencyConstant() {
    }
}
