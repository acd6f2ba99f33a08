// Stand-in of the platform's MetadataDao: the designer metadata of an entity, made from its metadata file
// (the designer id is the entity number).
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.host.Store;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.OrgField;

public class MetadataDao {
    /** The designer id of the entity of that number, or null where there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Store.get().entity(number) == null ? null : number;
    }

    /** The designer metadata: the root entity with an item per header field (org fields as OrgField). */
    public static Object readMeta(String id, MetaCategory category) {
        MainEntityType type = Store.get().requireEntity(id);
        MainEntity root = new MainEntity();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p == type.getPrimaryKey()) {
                continue;
            }
            EntityItem<?> item = p instanceof OrgProp ? new OrgField() : new EntityItem<>();
            item.setKey(p.getName());
            item.setName(p.getDisplayName());
            root.getItems().add(item);
        }
        return new EntityMetadata(root);
    }
}
