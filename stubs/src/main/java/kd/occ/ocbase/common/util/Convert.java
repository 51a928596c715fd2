/* Replacement for the base library kd.occ.ocbase: value conversion. */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

public class Convert {

    /**
     * @return 数值或数字字符串的 long 值；null 或空串为 0
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        return str.isEmpty() ? 0L : new BigDecimal(str).longValue();
    }
}
