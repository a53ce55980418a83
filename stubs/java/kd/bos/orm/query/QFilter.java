// Stand-in for the host platform's query filter: `property op value` conditions joined by and/or,
// turned by the record store into SQL with `?` parameters (dotted paths become joins).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String compareOp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String compareOp, Object value) {
        return or(new QFilter(property, compareOp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** SQL text of this filter; `column` maps a property path to its SQL column, params collects the values. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(condition(column.apply(property), params));
        for (Object[] n : nest) {
            sql.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(column, params));
        }
        return sql.append(')').toString();
    }

    private String condition(String col, List<Object> params) {
        if ("in".equals(compareOp) || "not in".equals(compareOp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? List.of((Object[]) value) : List.of(value);
            if (values.isEmpty()) {
                return "in".equals(compareOp) ? "1=0" : "1=1";
            }
            params.addAll(values);
            return col + " " + compareOp + " (" + "?,".repeat(values.size() - 1) + "?)";
        }
        if (value == null) {
            return col + ("=".equals(compareOp) ? " is null" : " is not null");
        }
        params.add(value);
        return col + " " + ("!=".equals(compareOp) ? "<>" : compareOp) + " ?";
    }
}
