/* Replacement for the base library kd.occ.ocbase: unit conversion (ocdbd_unitconvert). */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UnitConvertHelper {

    /**
     * 按物料的单位换算率把源单位数量换算为目标单位数量；无换算关系时数量不变
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, Long materialId, Long srcUnitId, long destUnitId) {
        QFilter filter = new QFilter("material", "=", materialId)
                .and("srcunit", "=", srcUnitId)
                .and("destunit", "=", destUnitId);
        DynamicObject[] converts = BusinessDataServiceHelper.load("ocdbd_unitconvert", "id", filter.toArray());
        return converts.length == 0 ? qty : qty.multiply(converts[0].getBigDecimal("rate"));
    }
}
