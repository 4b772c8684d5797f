// Stand-in for the host platform: entity metadata by entity name.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
