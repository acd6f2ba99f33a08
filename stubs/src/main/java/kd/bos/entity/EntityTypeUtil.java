// Stand-in of the platform's EntityTypeUtil: the columns a filter grid offers for an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    /** One column a field: {fieldName: key (entry fields as "entry.key"), caption: display name}. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(type, "", columns);
        return columns;
    }

    /** The columns of the header fields, and of the entries' fields too when withEntries. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean withEntries) {
        if (withEntries) {
            return getFilterColumns(type);
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map<String, Object> column : getFilterColumns(type)) {
            if (!String.valueOf(column.get("fieldName")).contains(".")) {
                columns.add(column);
            }
        }
        return columns;
    }

    private static void addColumns(EntityType type, String prefix, List<Map<String, Object>> columns) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addColumns(((EntryProp) p).getItemType(), prefix + p.getName() + ".", columns);
            } else if (p != type.getPrimaryKey() && !"seq".equals(p.getName())) {
                Map<String, Object> column = new HashMap<>();
                column.put("fieldName", prefix + p.getName());
                column.put("caption", p.getDisplayName().getLocaleValue());
                columns.add(column);
            }
        }
    }
}
