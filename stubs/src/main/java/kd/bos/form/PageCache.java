// Stand-in for the host platform (kd.bos): the page cache and client proxy of an open form.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class PageCache implements IPageCache, IClientViewProxy {

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Consumer<String> log;

    public PageCache(Consumer<String> log) {
        this.log = log;
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value.toString());
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return values;
    }

    /**
     * The action is dropped in this stub, whereas the platform's client proxy queues it for the
     * client.
     */
    @Override
    public void addAction(String name, JSONArray args) {
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        log.accept("client " + key + "." + method + " " + JSON.toJSONString(args));
    }
}
