// Stand-in for the host platform's application cache: one in-memory map per app (the start fills it
// from the run file).
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static AppCache get(String appNumber) {
        return APPS.computeIfAbsent(appNumber, k -> new AppCache());
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
