// Stand-in for the host platform (kd.bos): collection emptiness tests.
package kd.bos.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class CollectionUtils {
    public static boolean isEmpty(Object c) {
        return ObjectUtils.isEmpty(c);
    }

    public static boolean isNotEmpty(Object c) {
        return !ObjectUtils.isEmpty(c);
    }
}
