// Stand-in of the Kingdee platform (kd.bos): text helpers of the ORM.
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
