// Stand-in of the platform's MainEntityType: an entity's header type, with its entries and metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private JSONObject source;

    public MainEntityType(String name) {
        super(name);
    }

    /** The metadata file this type was read from. */
    public JSONObject getSource() {
        return source;
    }

    public void setSource(JSONObject source) {
        this.source = source;
    }

    /** A copy made anew from the same metadata: its entries are types of their own. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return kd.bos.host.Store.get().buildType(source);
    }

    /** The database route of the entity's tables (one database stands for all routes here). */
    public String getDBRouteKey() {
        return "sys";
    }

    /** Every field of the header and all entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(EntityType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(((EntryProp) p).getItemType(), fields);
            } else if (!fields.containsKey(p.getName()) && p != type.getPrimaryKey()) {
                fields.put(p.getName(), p);
            }
        }
    }

    /** This type and every entry and sub-entry type, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        for (EntryProp p : type.entryProps()) {
            entities.put(p.getName(), p.getItemType());
            collectEntities(p.getItemType(), entities);
        }
    }

    /** A field of the header or any entry, by key. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType t : getAllEntities().values()) {
            if (t.getProperty(name) != null) {
                return t.getProperty(name);
            }
        }
        return null;
    }
}
