// Stand-in for the host platform (kd.bos): array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    public static <T> T[] add(T[] array, T element) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = element;
        return result;
    }
}
