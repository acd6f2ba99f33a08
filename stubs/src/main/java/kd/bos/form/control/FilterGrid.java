// Stand-in of the platform's FilterGrid: a filter grid control; its columns (from an entity) and the
// condition it holds (FilterCondition), which the user enters as FilterCondition JSON.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** Puts a condition in the grid, in place of the one it held. */
    public void SetValue(FilterCondition condition) {
        filterGridState.filterCondition = condition;
    }

    /** The user enters a condition (FilterCondition JSON); only the grid's columns can be used. */
    public void enter(String conditionJson) {
        FilterCondition condition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (filterColumns.stream().noneMatch(c -> row.getFieldName().equals(c.get("fieldName")))) {
                throw new IllegalArgumentException("No column " + row.getFieldName() + " in filter grid " + key);
            }
        }
        SetValue(condition);
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
