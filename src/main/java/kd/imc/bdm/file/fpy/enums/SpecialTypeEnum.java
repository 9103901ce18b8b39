/*
 * Maps special invoice type codes to two constants and resolves a code by a linear scan over
 * values().
 */
package kd.imc.bdm.file.fpy.enums;

/**
 * 特殊票种
 */
public enum SpecialTypeEnum {

    /** 农产品收购（税控） */
    PURCHASE_OF_AGRICULTURAL_PRODUCTS("02"),

    /** 农产品收购（数电） */
    PURCHASE_OF_AGRICULTURAL_PRODUCTS_02("E16");

    private final String value;

    SpecialTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 按特殊票种代码取，未知代码为null
     */
    public static SpecialTypeEnum getSpecialTypeByValue(String value) {
        for (SpecialTypeEnum type : values()) {
            // Calls equals on the stored code, so a null argument simply matches nothing and
            // yields null; matching is exact and case-sensitive.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
