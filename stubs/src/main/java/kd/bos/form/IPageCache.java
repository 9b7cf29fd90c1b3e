// Stand-in for the host platform (kd.bos): the page cache of an open form.
package kd.bos.form;

public interface IPageCache {

    void put(String key, Object value);

    String get(String key);

    void remove(String key);
}
