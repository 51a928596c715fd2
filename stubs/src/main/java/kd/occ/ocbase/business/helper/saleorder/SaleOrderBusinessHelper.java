/* Replacement for the base library kd.occ.ocbase: sale order business rules (reserve rows, inventory matching, money rules, prices). */
package kd.occ.ocbase.business.helper.saleorder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

public class SaleOrderBusinessHelper {

    public static List<Long> getCombineSubEntryIdList(DynamicObject saleOrder, List<Long> entryIdList) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    public static void createReserveEntryColl(DynamicObject[] saleOrders) {
        throw new UnsupportedOperationException("sale order save");
    }

    public static void inventoryMatchByEntry(DynamicObject saleOrder, DynamicObject itemEntry, boolean isSave) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(DynamicObject[] saleOrders) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static Map<Long, String> verifySaleControlItemIdBySaleOrder(DynamicObject saleOrder) {
        throw new UnsupportedOperationException("sale order save");
    }

    public static OcdbdMoneyRuleResult getMoneyRuleResultByParam(Map<String, OcdbdMoneyRuleResult> resultMap, OcdbdMoneyRuleParam param) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static OcdbdMoneyRuleResult getMoneyRuleResultBySaleOrder(Map<String, OcdbdMoneyRuleResult> resultMap, DynamicObject saleOrder) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public static void matchInventoryByBill(DynamicObject[] saleOrders) {
        throw new UnsupportedOperationException("sale order save");
    }

    public static void setTaxPriceByPriceFetchResult(DynamicObject[] saleOrders, List<PriceFetchParam> priceParamList) {
        throw new UnsupportedOperationException("sale order save");
    }
}
