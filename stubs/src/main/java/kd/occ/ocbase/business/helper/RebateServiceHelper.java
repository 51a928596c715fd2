/* Replacement for the base library kd.occ.ocbase: money use settings and rebate account checks of sale orders. */
package kd.occ.ocbase.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;

public class RebateServiceHelper {

    public static Map<Long, String> getMoneyUseSettingDataMap(String entity) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> billDynObjList) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static List<OrderRecCheckResult> verifyRebateAccountAmountByBizValid(List<DynamicObject> billDynObjList) {
        throw new UnsupportedOperationException("change order checks");
    }
}
