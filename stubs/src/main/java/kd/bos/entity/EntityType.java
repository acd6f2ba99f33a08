// Stand-in of the platform's EntityType: the type of an entity or one of its entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields of this type itself (not its entries'), by key. */
    public java.util.Map<String, IDataEntityProperty> getFields() {
        java.util.Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && p != getPrimaryKey()) {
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
