// Stand-in for the host platform (kd.bos): emptiness test.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
