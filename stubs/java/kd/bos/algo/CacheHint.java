// Stand-in for the host platform's in-memory data set (kd.bos.algo): options for DataSet.cache (none are needed).
package kd.bos.algo;

public class CacheHint {
    public CacheHint() { }
}
