/*
 * Emptiness checks: isEmpty accepts any object and tests its toString with surrounding whitespace
 * trimmed.
 */
package kd.imc.bdm.file.util;

/**
 * 空值判断
 */
public final class Handle {

    private Handle() {
    }

    /**
     * null或去掉空白后为空串
     */
    public static boolean isEmpty(Object value) {
        // trim removes only characters up to U+0020, so a full-width space is not treated as
        // blank.
        return value == null || value.toString().trim().isEmpty();
    }

    /**
     * Accepts only String, unlike isEmpty, which takes any object.
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
