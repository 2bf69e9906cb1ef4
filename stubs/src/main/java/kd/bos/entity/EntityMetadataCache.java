// Stand-in for the host platform's metadata cache: the type of an entity, named in the form metadata.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        return getDataEntityType(entityName);
    }
}
