// Stand-in of the Kingdee platform (kd.bos): ids from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}
