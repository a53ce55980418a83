// Stand-in for the host platform's in-memory data set (kd.bos.algo): rows held in memory behind a
// single-pass cursor. Derived sets (copy, filter, union, addField..., leftJoin, cache, count) read the
// rows not yet consumed and leave this set's cursor where it is.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Keeps rows in a list with a read position that next() and the iterator advance. copy, filter,
 * union, addField, addFields, addNullField, leftJoin, count and cache all work on rest(), the rows
 * from that position on. They return new sets or results and leave the position where it is.
 */
public class DataSet implements Iterable<Row> {
    private final RowMeta meta;
    private final List<Row> rows;
    private int pos;

    DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not yet consumed. */
    List<Row> rest() { return rows.subList(pos, rows.size()); }

    private DataSet derive(RowMeta m, List<Object[]> values) {
        List<Row> r = new ArrayList<>(values.size());
        for (Object[] v : values) r.add(new Row(m, v));
        return new DataSet(m, r);
    }

    public RowMeta getRowMeta() { return meta; }
    public boolean hasNext() { return pos < rows.size(); }
    public boolean isEmpty() { return !hasNext(); }

    public Row next() {
        if (!hasNext()) throw new NoSuchElementException("No more rows in data set");
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() { return DataSet.this.hasNext(); }
            public Row next() { return DataSet.this.next(); }
        };
    }

    public DataSet copy() { return new DataSet(meta, new ArrayList<>(rest())); }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        List<Row> out = new ArrayList<>();
        for (Row r : rest()) if (Boolean.TRUE.equals(e.eval(r.values))) out.add(r);
        return new DataSet(meta, out);
    }

    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount())
            throw new IllegalArgumentException("union needs the same columns: " + meta + " vs " + other.meta);
        List<Object[]> out = new ArrayList<>();
        for (Row r : rest()) out.add(r.values);
        for (Row r : other.rest()) out.add(r.values);
        return derive(meta, out);
    }

    public DataSet addNullField(String name) {
        return addColumns(new Expr[]{new Expr.Const(null, DataType.STRING)}, new String[]{name});
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        if (exprs.length != aliases.length) throw new IllegalArgumentException("addFields: " + exprs.length + " expressions, " + aliases.length + " aliases");
        Expr[] es = new Expr[exprs.length];
        for (int i = 0; i < es.length; i++) es[i] = Expr.parse(exprs[i], meta);
        return addColumns(es, aliases);
    }

    private DataSet addColumns(Expr[] es, String[] names) {
        int n = meta.getFieldCount();
        Field[] fields = Arrays.copyOf(meta.getFields(), n + es.length);
        for (int i = 0; i < es.length; i++) fields[n + i] = new Field(names[i], es[i].type());
        List<Object[]> out = new ArrayList<>();
        for (Row r : rest()) {
            Object[] v = Arrays.copyOf(r.values, n + es.length);
            for (int i = 0; i < es.length; i++) v[n + i] = es[i].eval(r.values);
            out.add(v);
        }
        return derive(new RowMeta(fields), out);
    }

    public JoinDataSet leftJoin(DataSet right) { return new JoinDataSet(this, right); }

    /** Rows of the remaining set whose field is non-null; distinct values only when asked. */
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        if (i < 0) throw new IllegalArgumentException("Field not found in data set: " + field);
        int n = 0;
        Set<Object> seen = new HashSet<>();
        for (Row r : rest()) {
            Object v = r.values[i];
            if (v != null && (!distinct || seen.add(key(v)))) n++;
        }
        return n;
    }

    public CachedDataSet cache(CacheHint hint) {
        List<Object[]> values = new ArrayList<>();
        for (Row r : rest()) values.add(r.values);
        return Algo.register(meta, values);
    }

    /** A key that makes equal numbers of different classes equal (Long 5, Integer 5, 5.0). */
    static Object key(Object v) {
        if (v instanceof Number) return DataType.toDecimal(v).stripTrailingZeros();
        if (v instanceof java.util.Date) return ((java.util.Date) v).getTime();
        return v;
    }
}
