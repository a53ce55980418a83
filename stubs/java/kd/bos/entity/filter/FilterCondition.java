// Stand-in for the host platform's filter condition: rows of field, compare operator, value and
// the logic ("and"/"or") that joins a row to the ones before it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<Row> filterRow = new ArrayList<>();

    public List<Row> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Row> filterRow) {
        this.filterRow = filterRow;
    }

    public static class Row {
        private String fieldName;
        private String compareType;
        private Object value;
        private String logic;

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
