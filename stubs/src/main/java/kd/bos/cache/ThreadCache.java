// Stand-in for the host platform (kd.bos): values cached for the current thread (cleared by ScenarioData.reset()).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return (T) map.get(key);
    }

    public static <T> T get(String key, Supplier<T> supplier, boolean cacheIt) {
        if (!cacheIt) {
            return supplier.get();
        }
        return get(key, supplier);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
