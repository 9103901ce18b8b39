// Stand-in of the Kingdee platform (kd.bos): JSON serialization (as kd.bos.dataentity.serialization.SerializationUtils).
package kd.bos.login.actions;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }
}
