package kd.occ.ocbsoc.business.handle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 收发货记录处理：批号、序列号主档与物流记录的创建和删除。
 */
public class DeliveryRecordHandler {

    public static void batchDeleteLogisticRecord(List<Long> deliveryIdList) {
        throw new UnsupportedOperationException("delivery record save and delete");
    }

    public static Map<Object, Object> batchCreateItemLot(List<DynamicObject> deliverList) {
        throw new UnsupportedOperationException("delivery record save and delete");
    }

    public static Map<Object, Object> batchCreateItemSnMainFile(List<DynamicObject> deliverList, Map<Object, Object> lotMap) {
        throw new UnsupportedOperationException("delivery record save and delete");
    }

    public static void setDeliveryBillSnMainFile(List<DynamicObject> deliverList, Map<Object, Object> snMainMap) {
        throw new UnsupportedOperationException("delivery record save and delete");
    }

    public static OperationResult batchCreateLogisticRecord(List<DynamicObject> deliveryList) {
        throw new UnsupportedOperationException("delivery record save and delete");
    }
}
