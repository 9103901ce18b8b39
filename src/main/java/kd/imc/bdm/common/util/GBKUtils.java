/*
 * Measures and cuts strings by their GBK-encoded byte length, where a Chinese character takes two
 * bytes.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * 按GBK字节长度（一个汉字占2个字节）计算与截取字符串，税控对名称、单位、规格型号等按此限长
 */
public final class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    private GBKUtils() {
    }

    /**
     * GBK字节长度，null为0
     */
    public static int getGBKLength(String str) {
        return str == null ? 0 : str.getBytes(GBK).length;
    }

    /**
     * 截取为不超过指定GBK字节长度的字符串，不拆开汉字
     */
    public static String cutGBKString(String str, int maxLength) {
        // Null and strings already within the limit are returned unchanged.
        if (str == null || getGBKLength(str) <= maxLength) {
            return str;
        }
        StringBuilder result = new StringBuilder();
        int length = 0;
        // Walks by code point so surrogate pairs stay whole, and stops at the first character that
        // would overflow; e.g. "ab汉" with maxLength 3 keeps "ab", since 2 + 2 > 3.
        for (int i = 0; i < str.length(); ) {
            int codePoint = str.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            int chLength = getGBKLength(ch);
            if (length + chLength > maxLength) {
                break;
            }
            result.append(ch);
            length += chLength;
            i += Character.charCount(codePoint);
        }
        return result.toString();
    }
}
