/*
 * Converts an object to a Long, accepting numbers and numeric strings.
 */
package kd.fi.fa.common.util;

public class TypeConverUtil {

    public static Long ObjToLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            // Fractions are truncated: 3.9 gives 3.
            return ((Number) obj).longValue();
        }
        String str = obj.toString().trim();
        // Blank strings give null. Non-numeric text throws NumberFormatException.
        return str.isEmpty() ? null : Long.valueOf(str);
    }
}
