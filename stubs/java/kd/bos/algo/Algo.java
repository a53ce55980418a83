// Stand-in for the host platform's in-memory data set (kd.bos.algo): entry point; keeps the JVM-wide
// cache of data sets by id and builds data sets from value rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private Algo() { }

    public static Algo create(String name) { return new Algo(); }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return cacheId == null ? null : CACHE.get(cacheId);
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) CACHE.remove(cacheId);
    }

    static CachedDataSet register(RowMeta meta, List<Object[]> rows) {
        CachedDataSet c = new CachedDataSet(UUID.randomUUID().toString(), meta, rows);
        CACHE.put(c.getCacheId(), c);
        return c;
    }

    /** A data set over value rows in field order; each value is converted to its field's type. */
    public static DataSet fromRows(RowMeta meta, List<Object[]> rows) {
        DataType[] types = meta.getDataTypes();
        List<Row> out = new ArrayList<>(rows.size());
        for (Object[] src : rows) {
            Object[] v = new Object[types.length];
            for (int i = 0; i < v.length && i < src.length; i++) v[i] = types[i].convert(src[i]);
            out.add(new Row(meta, v));
        }
        return new DataSet(meta, out);
    }
}
