/*
 * Base-library replacement (kd.occ.ocbase): value conversion.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

public class Convert {

    /** The value as a long: numbers as they are, text parsed, null and empty text 0. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString()).longValue();
    }
}
