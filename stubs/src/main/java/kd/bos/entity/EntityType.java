// Stand-in of the platform's EntityType: the type of an entity or one of its entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields of this type by key, in the metadata's order (not the primary key or an entry's seq). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof FieldProp && p != getPrimaryKey() && !(this instanceof EntryType && "seq".equals(p.getName()))) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The entries directly below this type. */
    public List<EntryProp> entryProps() {
        List<EntryProp> list = new ArrayList<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                list.add((EntryProp) p);
            }
        }
        return list;
    }
}
