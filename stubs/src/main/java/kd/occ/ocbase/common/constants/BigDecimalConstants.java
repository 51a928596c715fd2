/* Replacement for the base library kd.occ.ocbase: common BigDecimal constants. */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

    /** 100，百分比换算 */
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
