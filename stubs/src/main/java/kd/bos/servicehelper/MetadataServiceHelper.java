// Stand-in of the platform's MetadataServiceHelper: entity types from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().requireEntity(entity);
    }
}
