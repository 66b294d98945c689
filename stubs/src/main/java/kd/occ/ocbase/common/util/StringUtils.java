/*
 * Base-library replacement (kd.occ.ocbase): text checks.
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** True for null, empty or blank text. */
    public static boolean isNull(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    /** The values' texts joined by the separator. */
    public static String join(String separator, Object[] values) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
