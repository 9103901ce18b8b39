// Stand-in of the Kingdee platform (kd.bos): resource strings; returns the given Chinese text.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
