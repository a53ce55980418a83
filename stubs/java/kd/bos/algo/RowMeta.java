// Stand-in for the host platform's in-memory data set (kd.bos.algo): the column layout of a data set.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Integer> lower = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {   // the first of equal names wins
            index.putIfAbsent(fields[i].getName(), i);
            lower.putIfAbsent(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() { return fields.clone(); }
    public int getFieldCount() { return fields.length; }

    public String[] getFieldNames() {
        String[] r = new String[fields.length];
        for (int i = 0; i < r.length; i++) r[i] = fields[i].getName();
        return r;
    }

    public DataType[] getDataTypes() {
        DataType[] r = new DataType[fields.length];
        for (int i = 0; i < r.length; i++) r[i] = fields[i].getDataType();
        return r;
    }

    /** Index of the field (exact name, else case-insensitive), or -1. */
    public int getFieldIndex(String name) {
        if (name == null) return -1;
        Integer i = index.get(name);
        if (i == null) i = lower.get(name.toLowerCase());
        return i == null ? -1 : i;
    }

    public Field getField(String name, boolean flag) {
        int i = getFieldIndex(name);
        return i < 0 ? null : fields[i];
    }

    @Override public String toString() { return java.util.Arrays.toString(fields); }
}
