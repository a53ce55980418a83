// Stand-in for the host platform's in-memory data set (kd.bos.algo): a left join of two data sets on
// equal key columns, built with on(..), select(..) and finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * finish resolves the key and selected fields to column indexes, taking all fields of a side when
 * select was not called. It hashes the right set's remaining rows by key. Each remaining left row
 * then gives one row per match, or one row with nulls on the right when nothing matches.
 */
public class JoinDataSet {
    private final DataSet left, right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields, rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        int[] li = indexes(lm, lf), ri = indexes(rm, rf);
        int[] lk = new int[keys.size()], rk = new int[keys.size()];
        for (int k = 0; k < lk.length; k++) {
            lk[k] = indexes(lm, new String[]{keys.get(k)[0]})[0];
            rk[k] = indexes(rm, new String[]{keys.get(k)[1]})[0];
        }
        Field[] fields = new Field[li.length + ri.length];
        for (int i = 0; i < li.length; i++) fields[i] = lm.getFields()[li[i]];
        for (int i = 0; i < ri.length; i++) fields[li.length + i] = rm.getFields()[ri[i]];
        RowMeta meta = new RowMeta(fields);

        Map<List<Object>, List<Row>> byKey = new HashMap<>();
        for (Row r : right.rest()) {
            List<Object> key = key(r, rk);
            if (key != null) byKey.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        List<Row> out = new ArrayList<>();
        for (Row l : left.rest()) {
            List<Object> key = key(l, lk);
            List<Row> matches = key == null ? null : byKey.get(key);
            if (matches == null) out.add(new Row(meta, combine(l, null, li, ri)));
            else for (Row r : matches) out.add(new Row(meta, combine(l, r, li, ri)));
        }
        return new DataSet(meta, out);
    }

    private static Object[] combine(Row l, Row r, int[] li, int[] ri) {
        Object[] v = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) v[i] = l.values[li[i]];
        if (r != null) for (int i = 0; i < ri.length; i++) v[li.length + i] = r.values[ri[i]];
        return v;
    }

    /** The key values of a row, or null when one of them is null (null never matches). */
    private static List<Object> key(Row r, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = r.values[i];
            if (v == null) return null;
            key.add(DataSet.key(v));
        }
        return key;
    }

    private static int[] indexes(RowMeta m, String[] names) {
        int[] r = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            r[i] = m.getFieldIndex(names[i]);
            if (r[i] < 0) throw new IllegalArgumentException("Field not found in join input: " + names[i]);
        }
        return r;
    }
}
