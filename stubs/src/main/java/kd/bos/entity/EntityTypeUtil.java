// Stand-in of the platform's EntityTypeUtil: the filter columns of an entity (its fields by path and name).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    /** One column a field of the header and of every entry: fieldName (the path, "billentry.qty"), caption. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, "");
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, EntityType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addColumns(columns, ((EntryProp) p).getItemType(), prefix + p.getName() + ".");
            } else if (p != type.getPrimaryKey()) {
                Map<String, Object> column = new HashMap<>(2);
                column.put("fieldName", prefix + p.getName());
                column.put("caption", p.getDisplayName().getLocaleValue());
                columns.add(column);
            }
        }
    }
}
