/* Replacement for the base library kd.occ.ocbase: stock allotment and inventory checks of sale orders (ococic_inventory). */
package kd.occ.ocbase.business.helper;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;

public class SaleOrderMatchInventoryHelper {

    public static List<JSONObject> reserveAllotResultByBill(List<DynamicObject> billDynObjList) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static List<InventoryMatchResultVO> verifyInventoryEnoughByBill(List<DynamicObject> billDynObjList) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }
}
