/* Replacement for the base library kd.occ.ocbase: unit conversion (ocdbd_unitconvert). */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;

public class UnitConvertHelper {

    public static BigDecimal calculateDestQty(BigDecimal qty, Long materialId, Long srcUnitId, long destUnitId) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }
}
