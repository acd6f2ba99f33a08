// Stand-in of the platform's FilterBuilder: the QFilter and the readable description of a FilterCondition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** Builds the QFilter: the rows joined left to right by their logic; none when the condition has no rows. */
    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : rows()) {
            String head = row.getFieldName().split("\\.")[0];
            if (type.findProperty(head) == null && type.getAllEntities().get(head) == null) {
                throw new IllegalArgumentException("No field " + row.getFieldName() + " in " + type.getName());
            }
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            if (qFilter == null) {
                qFilter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The built filter as a list, empty when the condition is empty. */
    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        if (qFilter != null) {
            list.add(qFilter);
        }
        return list;
    }

    /** [0] the condition over field keys, [1] the same over the fields' display names. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder desc = new StringBuilder();
        for (SimpleFilterRow row : rows()) {
            String op = row.getCompareType().trim().toLowerCase();
            String value = op.endsWith("null") ? "" : " " + text(row.getValue());
            if (script.length() > 0) {
                String logic = "or".equalsIgnoreCase(row.getLogic()) ? " or " : " and ";
                script.append(logic);
                desc.append(logic);
            }
            script.append(row.getFieldName()).append(' ').append(op).append(value);
            desc.append(caption(row.getFieldName())).append(' ').append(op).append(value);
        }
        return new String[]{script.toString(), desc.toString()};
    }

    private List<SimpleFilterRow> rows() {
        List<SimpleFilterRow> rows = new ArrayList<>();
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            if (row != null && row.getFieldName() != null && !row.getFieldName().trim().isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Display names along a field path (through entries and references), joined by '.'. */
    private String caption(String path) {
        List<String> names = new ArrayList<>();
        EntityType current = type;
        for (String key : path.split("\\.")) {
            IDataEntityProperty p = current == null ? null
                    : current instanceof MainEntityType ? ((MainEntityType) current).findProperty(key) : current.getProperty(key);
            names.add(p == null ? key : p instanceof EntryProp ? ((EntryProp) p).getItemType().getDisplayName().getLocaleValue()
                    : p.getDisplayName().getLocaleValue());
            current = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof BasedataProp ? Store.get().entity(((BasedataProp) p).getBaseEntityId()) : null;
        }
        return String.join(".", names);
    }

    private static String text(Object value) {
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(text(item));
            }
            return "(" + String.join(", ", items) + ")";
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
