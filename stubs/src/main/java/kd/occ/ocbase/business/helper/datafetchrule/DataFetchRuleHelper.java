/* Replacement for the base library kd.occ.ocbase: records of orders whose data fetch failed. */
package kd.occ.ocbase.business.helper.datafetchrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataFetchRuleHelper {

    /**
     * 把订单记为异常订单（ocbase_exceptionorder 的 orderid）
     */
    public static void batchSaveExceptionOrder(List<Long> orderIdList) {
        List<DynamicObject> exceptionOrderList = new ArrayList<>(orderIdList.size());
        for (Long orderId : orderIdList) {
            DynamicObject exceptionOrder = BusinessDataServiceHelper.newDynamicObject("ocbase_exceptionorder");
            exceptionOrder.set("orderid", orderId);
            exceptionOrderList.add(exceptionOrder);
        }
        SaveServiceHelper.save(exceptionOrderList.toArray(new DynamicObject[0]));
    }
}
