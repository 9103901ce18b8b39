/*
 * Maps the Chinese names of traveler ID document types to their numeric codes.
 */
package kd.imc.sim.common.enums;

/**
 * 出行人证件类型
 */
public enum TravelerCardTypeEnum {
    ID_CARD("201", "居民身份证"), CHINA_PASSPORT("208", "中国护照"), HK_MACAO_PASS("210", "港澳居民来往内地通行证"),
    TAIWAN_PASS("213", "台湾居民来往大陆通行证"), FOREIGN_PASSPORT("227", "外国护照");

    private final String code;
    private final String desc;

    TravelerCardTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans the five constants for an exact description match. An unmatched desc is returned
     * unchanged, so a caller may already pass a code. A null desc returns null.
     */
    public static String getCodeByDesc(String desc) {
        for (TravelerCardTypeEnum value : values()) {
            if (value.desc.equals(desc)) {
                return value.code;
            }
        }
        return desc;
    }
}
