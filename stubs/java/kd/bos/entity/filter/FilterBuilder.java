// Stand-in for the host platform's filter builder: turns a stored filter condition into a QFilter
// on an entity, checking that each field exists there.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.Row row : condition.getFilterRow()) {
            Store.query(entityType.getName(), row.getFieldName(), null, null, 1);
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
}
