// Stand-in for the host platform's in-memory data set (kd.bos.algo): rows kept under a cache id that
// can be read again as fresh data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
    }

    public String getCacheId() { return cacheId; }

    /** A fresh, unread data set of the cached rows; autoClose drops the cache entry afterwards. */
    public DataSet toDataSet(Algo algo, boolean autoClose) {
        List<Row> r = new ArrayList<>(rows.size());
        for (Object[] v : rows) r.add(new Row(meta, v));
        if (autoClose) Algo.removeCacheDataSet(cacheId);
        return new DataSet(meta, r);
    }
}
