// Stand-in for the host platform (kd.bos): user texts (only the built-in Chinese text, formatted with its arguments).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }

    public static String loadKDString(String text, String resId, String project) {
        return text;
    }
}
