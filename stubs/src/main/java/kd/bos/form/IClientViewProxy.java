// Stand-in for the host platform (kd.bos): actions sent to the client of an open form.
package kd.bos.form;

import com.alibaba.fastjson.JSONArray;

public interface IClientViewProxy {

    void addAction(String name, JSONArray args);

    void invokeControlMethod(String key, String method, Object... args);
}
