// Stand-in of the Kingdee platform (kd.bos): text helpers of the file service.
package kd.bos.fs.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
