/*
 * String helpers for building field paths and query field lists: joining with a given separator,
 * comma or dot, and appending "_id" to a field name. It also gives stack-trace text and a
 * "yyyy-MM-dd" date format.
 */
package kd.fi.fa.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * 字段名、查询字段串的拼接
 */
public class Fa {

    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    public static String join(Collection<?> parts, String separator) {
        // Each element goes through String.valueOf, so null elements become "null".
        return parts.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String comma(String... parts) {
        return String.join(",", parts);
    }

    public static String dot(String... parts) {
        // Example: dot("fa_card_real", "usestatus") gives "fa_card_real.usestatus".
        return String.join(".", parts);
    }

    /** 引用字段的id属性名 */
    public static String id(String field) {
        // Example: "org" becomes "org_id".
        return field + "_id";
    }

    public static String fetchStackTrace(Exception e) {
        return ThrowableHelper.toString(e);
    }

    public static DateFormat getDF() {
        // A new instance per call, so callers never share one formatter.
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
