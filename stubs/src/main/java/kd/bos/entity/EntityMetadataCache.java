// Stand-in of the Kingdee platform (kd.bos): entity metadata by name.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
