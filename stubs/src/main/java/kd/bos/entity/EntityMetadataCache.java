// Stand-in of the platform's EntityMetadataCache: entity types from the metadata files.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().requireEntity(entity);
    }
}
