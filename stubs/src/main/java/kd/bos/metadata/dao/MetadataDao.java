// Stand-in of the platform's MetadataDao: the design and runtime metadata of a form or entity, made from its
// metadata file (metadata/<number>.json); the designer id is the number.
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
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** The designer id of the form or entity of that number, or null where there is none. */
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
        return new EntityMetadata(root, type.getSource());
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = Store.get().entity(id);
        if (type == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(type.getSource()) : new EntityMetadata(null, type.getSource());
    }
}
