/*
 * Value equality and hashing for the option types: arrays compare and hash by content, null is
 * allowed on either side.
 */
package util;

import java.util.Arrays;
import java.util.Objects;

public final class EqualityUtils {
    private EqualityUtils() {
    }

    public static boolean deepEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    public static int deepHash(Object value) {
        return Arrays.deepHashCode(new Object[]{value}) - 31;
    }
}
