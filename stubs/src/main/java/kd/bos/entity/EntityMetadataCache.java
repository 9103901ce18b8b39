// Stand-in of the Kingdee platform (kd.bos): entity metadata by name.
package kd.bos.entity;

import kd.bos.host.DataStore;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The entity's type; its properties are the fields its stored rows hold. */
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name, DataStore.select(name, null));
    }
}
