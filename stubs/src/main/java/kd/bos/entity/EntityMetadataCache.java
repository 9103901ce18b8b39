// Stand-in of the Kingdee platform (kd.bos): entity metadata by name.
package kd.bos.entity;

import kd.bos.host.DataStore;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        // schemaless: the entity's properties are the fields its stored rows hold
        return new MainEntityType(name, DataStore.select(name, null));
    }
}
