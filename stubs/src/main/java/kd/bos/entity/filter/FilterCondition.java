// Stand-in of the platform's FilterCondition: the rows of a filter grid, kept as JSON by the forms.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on an entity: rows of field path, compare operator (as QFilter takes it: "=", "in", "like",
 * "is null", ...), value (a list for "in"/"not in") and the logic ("and"/"or") that joins a row to the rows
 * before it. JSON: {"filterRow": [{"fieldName": "qty", "compareType": ">=", "value": 5, "logic": "and"}]}.
 */
public class FilterCondition {
    private List<Row> filterRow = new ArrayList<>();

    public List<Row> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Row> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    /** One row of the condition. */
    public static class Row {
        private String fieldName;
        private String compareType = "=";
        private Object value;
        private String logic = "and";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
