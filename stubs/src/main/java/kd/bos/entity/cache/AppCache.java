// Stand-in for the host platform (kd.bos): application caches kept in memory per application id.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static synchronized IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    public static synchronized void clearAll() {
        CACHES.clear();
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }
}
