// Stand-in for the host platform (kd.bos): JSON text of a map of lists, and back.
package kd.bos.login.actions;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<Object>> fromJsonString(String json, Class<?> type) {
        return (Map<String, List<Object>>) JSON.parseObject(json, type);
    }
}
