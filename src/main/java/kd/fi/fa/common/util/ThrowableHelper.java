/*
 * Renders a throwable's full printed stack trace, including causes, as a string.
 */
package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
