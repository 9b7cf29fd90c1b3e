/*
 * Returns the current request's user id as a Long.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static Long getUserId() {
        // Long.valueOf throws NumberFormatException if the id string is not numeric.
        return Long.valueOf(RequestContext.get().getUserId());
    }
}
