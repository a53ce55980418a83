// Stand-in for the host platform's in-memory data set (kd.bos.algo): one row of a data set, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * Values sit in field order; getters find the index by name and convert through DataType.
 */
public class Row {
    private final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) { return values[index]; }

    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) throw new IllegalArgumentException("Field not found in data set: " + field);
        return values[i];
    }

    public Long getLong(String field) { return (Long) DataType.LONG.convert(get(field)); }
    public String getString(String field) { return (String) DataType.STRING.convert(get(field)); }
    public BigDecimal getBigDecimal(String field) { return (BigDecimal) DataType.BIGDECIMAL.convert(get(field)); }
    public Date getDate(String field) { return (Date) DataType.DATE.convert(get(field)); }

    @Override public String toString() { return Arrays.toString(values); }
}
