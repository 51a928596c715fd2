/* Replacement for the base library kd.occ.ocbase: stock allotment and inventory checks of sale orders (ococic_inventory). */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SaleOrderMatchInventoryHelper {

    /**
     * 单据库存分配结果，每张单据一个：billId、billNo、allotControlType（销售组织客户化参数的超可销量控制类型），
     * subParamList 为可销量不足的商品明细行（entrySeq、errorMessage），未设置控制（不控制）时为空
     */
    public static List<JSONObject> reserveAllotResultByBill(List<DynamicObject> billDynObjList) {
        Set<Long> saleOrgIdSet = billDynObjList.stream().map(bill -> DynamicObjectUtils.getPkValue(bill, "saleorgid")).collect(Collectors.toSet());
        Map<Long, ControlType> controlTypeMap = CustomerParamsUtil.getAllotControlType(saleOrgIdSet);
        Set<String> noEnoughKeySet = verifyInventoryEnoughByBill(billDynObjList).stream()
                .filter(vo -> InventoryMatchStatusEnum.NO_ENOUGH == vo.getQueryAllotStatus())
                .map(InventoryMatchResultVO::getCustomerKey).collect(Collectors.toSet());
        List<JSONObject> resultList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject bill : billDynObjList) {
            ControlType controlType = controlTypeMap.get(DynamicObjectUtils.getPkValue(bill, "saleorgid"));
            JSONArray subParamList = new JSONArray();
            for (DynamicObject entry : bill.getDynamicObjectCollection("itementry")) {
                if (controlType != ControlType.NO_CONTROL && noEnoughKeySet.contains(String.valueOf(DynamicObjectUtils.getPkValue(entry)))) {
                    JSONObject subParam = new JSONObject();
                    subParam.put("entrySeq", entry.getString("seq"));
                    subParam.put("errorMessage", "可销量不足");
                    subParamList.add(subParam);
                }
            }
            JSONObject result = new JSONObject();
            result.put("billId", DynamicObjectUtils.getPkValue(bill));
            result.put("billNo", bill.getString("billno"));
            result.put("allotControlType", controlType.toString());
            result.put("subParamList", subParamList);
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * 库存充足校验：商品明细行（组合商品除外）的每个交付计划行按库存组织、仓库、商品比较基本数量，
     * 没有交付计划行时按商品比较批准基本数量，与库存的即时库存（qty）、可销量（allotqty）之和比较
     *
     * @return 每行一个结果，customerKey 为商品明细行ID
     */
    public static List<InventoryMatchResultVO> verifyInventoryEnoughByBill(List<DynamicObject> billDynObjList) {
        List<InventoryMatchResultVO> resultList = new ArrayList<>();
        for (DynamicObject bill : billDynObjList) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("itementry")) {
                if (GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(entry.getDynamicObject("itemid"), "itemtypeid"))) {
                    continue;
                }
                long itemId = DynamicObjectUtils.getPkValue(entry, "itemid");
                DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
                boolean isQtyEnough = true;
                boolean isAllotEnough = true;
                if (subEntryColl.isEmpty()) {
                    BigDecimal[] inventory = sumInventory(itemId, 0, 0);
                    isQtyEnough = inventory[0].compareTo(entry.getBigDecimal("approvebaseqty")) >= 0;
                    isAllotEnough = inventory[1].compareTo(entry.getBigDecimal("approvebaseqty")) >= 0;
                }
                for (DynamicObject subEntry : subEntryColl) {
                    BigDecimal[] inventory = sumInventory(itemId, DynamicObjectUtils.getPkValue(subEntry, "sub_stockorgid"),
                            DynamicObjectUtils.getPkValue(subEntry, "sub_warehouseid"));
                    isQtyEnough = isQtyEnough && inventory[0].compareTo(subEntry.getBigDecimal("sub_baseqty")) >= 0;
                    isAllotEnough = isAllotEnough && inventory[1].compareTo(subEntry.getBigDecimal("sub_baseqty")) >= 0;
                }
                InventoryMatchResultVO resultVO = new InventoryMatchResultVO();
                resultVO.setCustomerKey(String.valueOf(DynamicObjectUtils.getPkValue(entry)));
                resultVO.setEntityInvStatus(isQtyEnough ? InventoryMatchStatusEnum.ENOUGH : InventoryMatchStatusEnum.NO_ENOUGH);
                resultVO.setQueryAllotStatus(isAllotEnough ? InventoryMatchStatusEnum.ENOUGH : InventoryMatchStatusEnum.NO_ENOUGH);
                resultList.add(resultVO);
            }
        }
        return resultList;
    }

    /**
     * @return 商品在库存组织、仓库（为0时不限）的 {即时库存, 可销量}
     */
    private static BigDecimal[] sumInventory(long itemId, long stockOrgId, long warehouseId) {
        QFilter filter = new QFilter("item", "=", itemId);
        if (stockOrgId > 0) {
            filter.and("stockorg", "=", stockOrgId);
        }
        if (warehouseId > 0) {
            filter.and("warehouse", "=", warehouseId);
        }
        BigDecimal[] sum = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject inventory : BusinessDataServiceHelper.load("ococic_inventory", "id", filter.toArray())) {
            sum[0] = sum[0].add(inventory.getBigDecimal("qty"));
            sum[1] = sum[1].add(inventory.getBigDecimal("allotqty"));
        }
        return sum;
    }
}
