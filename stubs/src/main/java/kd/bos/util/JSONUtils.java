// Stand-in for the host platform (kd.bos): JSON text to an object.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
