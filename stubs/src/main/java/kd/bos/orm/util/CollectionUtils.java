// Stand-in for the host platform (kd.bos): collection tests.
package kd.bos.orm.util;

import java.util.Collection;

import kd.bos.dataentity.utils.ObjectUtils;

public class CollectionUtils {
    public static boolean isEmpty(Object c) {
        return ObjectUtils.isEmpty(c);
    }

    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        if (a == null || b == null) {
            return false;
        }
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
