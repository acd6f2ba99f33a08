// Stand-in of the platform's FilterBuilder: turns a FilterCondition on an entity into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (SimpleFilterRow row : condition == null ? new java.util.ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            String head = row.getFieldName().split("\\.")[0];
            if (type.findProperty(head) == null && type.getAllEntities().get(head) == null) {
                throw new IllegalArgumentException("No field " + row.getFieldName() + " in " + type.getName());
            }
            QFilter q = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            filter = filter == null ? q : filter.and(q);
        }
    }

    /** The built filter, null when the condition is empty. */
    public QFilter getQFilter() {
        return filter;
    }
}
