/* Replacement for the base library kd.occ.ocbase: sale order business rules (reserve rows, inventory matching, money rules, prices). */
package kd.occ.ocbase.business.helper.saleorder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceBotp;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;

public class SaleOrderBusinessHelper {

    /**
     * @return 组合父行（combineparentid）在所给明细行中的明细行ID
     */
    public static List<Long> getCombineSubEntryIdList(DynamicObject saleOrder, List<Long> entryIdList) {
        List<Long> subEntryIdList = new ArrayList<>();
        for (DynamicObject entry : saleOrder.getDynamicObjectCollection("itementry")) {
            if (entryIdList.contains(entry.getLong("combineparentid"))) {
                subEntryIdList.add(DynamicObjectUtils.getPkValue(entry));
            }
        }
        return subEntryIdList;
    }

    /**
     * 按交付计划行重建订单的预留分录（reserveentity）：每个有发货库存组织且数量不为0的交付计划行一行，
     * 记商品明细行、交付计划行的主键（没有时先分配）及库存组织、仓库、商品、单位、数量
     */
    public static void createReserveEntryColl(DynamicObject[] saleOrders) {
        for (DynamicObject saleOrder : saleOrders) {
            DynamicObjectCollection reserveColl = saleOrder.getDynamicObjectCollection("reserveentity");
            reserveColl.clear();
            for (DynamicObject entry : saleOrder.getDynamicObjectCollection("itementry")) {
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentryentity")) {
                    if (DynamicObjectUtils.getPkValue(subEntry, "sub_stockorgid") == 0 || subEntry.getBigDecimal("sub_qty").signum() == 0) {
                        continue;
                    }
                    DynamicObject reserve = reserveColl.addNew();
                    reserve.set("entryid", getOrGenPkValue(entry));
                    reserve.set("subentryid", getOrGenPkValue(subEntry));
                    reserve.set("stockorgid", subEntry.get("sub_stockorgid"));
                    reserve.set("warehouseid", subEntry.get("sub_warehouseid"));
                    reserve.set("itemid", subEntry.get("sub_itemid"));
                    reserve.set("unitid", subEntry.get("sub_unitid"));
                    reserve.set("baseunitid", subEntry.get("sub_baseunitid"));
                    reserve.set("qty", subEntry.getBigDecimal("sub_qty"));
                    reserve.set("baseqty", subEntry.getBigDecimal("sub_baseqty"));
                }
            }
        }
    }

    private static long getOrGenPkValue(DynamicObject row) {
        if (DynamicObjectUtils.getPkValue(row) == 0) {
            row.set("id", DB.genGlobalLongIds(1)[0]);
        }
        return DynamicObjectUtils.getPkValue(row);
    }

    /**
     * 按商品明细匹配库存（见 matchInventoryByBill）：isSave 时已有交付计划行的明细不处理，否则先清空交付计划行再匹配
     */
    public static void inventoryMatchByEntry(DynamicObject saleOrder, DynamicObject entry, boolean isSave) {
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        if (isSave && !subEntryColl.isEmpty()) {
            return;
        }
        subEntryColl.clear();
        QFilter filter = new QFilter("item", "=", DynamicObjectUtils.getPkValue(entry, "itemid"));
        DynamicObject inventory = Arrays.stream(BusinessDataServiceHelper.load("ococic_inventory", "id", filter.toArray()))
                .filter(inv -> inv.getBigDecimal("allotqty").signum() > 0)
                .max(Comparator.comparing(inv -> inv.getBigDecimal("allotqty"))).orElse(null);
        if (inventory == null) {
            return;
        }
        DynamicObject subEntry = subEntryColl.addNew();
        subEntry.set("sub_stockorgid", inventory.get("stockorg"));
        subEntry.set("sub_warehouseid", inventory.get("warehouse"));
        subEntry.set("sub_itemid", entry.get("itemid"));
        subEntry.set("sub_saleattrid", entry.get("saleattrid"));
        subEntry.set("sub_unitid", entry.get("unit"));
        subEntry.set("sub_baseunitid", entry.get("baseunit"));
        subEntry.set("sub_assistunitid", entry.get("assistunitid"));
        subEntry.set("sub_qty", entry.getBigDecimal("approveqty"));
        subEntry.set("sub_baseqty", entry.getBigDecimal("approvebaseqty"));
    }

    /**
     * 按订单收款抵扣行（有账户类型）的结算组织、订货渠道、账户类型查询资金使用规则
     *
     * @return 参数唯一键 → 规则结果
     */
    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(DynamicObject[] saleOrders) {
        List<OcdbdMoneyRuleParam> paramList = new ArrayList<>();
        for (DynamicObject saleOrder : saleOrders) {
            for (DynamicObject recEntry : saleOrder.getDynamicObjectCollection("recentryentity")) {
                if (DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") > 0) {
                    paramList.add(new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(saleOrder, "settleorgid"),
                            DynamicObjectUtils.getPkValue(saleOrder, "orderchannelid"), saleOrder.getDate("orderdate"),
                            DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"), saleOrder.getBigDecimal("sumreceivableamount")));
                }
            }
        }
        return MoneyUseRuleHelper.queryOrderAmountRate(paramList);
    }

    /**
     * 控货校验：赠品行（ispresent）的商品为控货商品（商品的 salecontrol）时不允许
     *
     * @return 商品ID -> 提示信息
     */
    public static Map<Long, String> verifySaleControlItemIdBySaleOrder(DynamicObject saleOrder) {
        Map<Long, String> itemIdMsgMap = new LinkedHashMap<>();
        for (DynamicObject entry : saleOrder.getDynamicObjectCollection("itementry")) {
            DynamicObject item = entry.getDynamicObject("itemid");
            if (entry.getBoolean("ispresent") && DynamicObjectUtils.getBoolean(item, "salecontrol")) {
                itemIdMsgMap.put(DynamicObjectUtils.getPkValue(item), MessageFormat.format("第{0}行商品明细中的赠品{1}为控货商品，不允许下单。",
                        entry.getInt("seq"), DynamicObjectUtils.getString(item, "name")));
            }
        }
        return itemIdMsgMap;
    }

    /**
     * @return 参数对应的规则结果，不在结果中时按参数查询（没有规则时 enable "2"）
     */
    public static OcdbdMoneyRuleResult getMoneyRuleResultByParam(Map<String, OcdbdMoneyRuleResult> resultMap, OcdbdMoneyRuleParam param) {
        OcdbdMoneyRuleResult result = resultMap.get(param.getParamUniqueKey());
        return result != null ? result
                : MoneyUseRuleHelper.queryOrderAmountRate(Collections.singletonList(param)).get(param.getParamUniqueKey());
    }

    /**
     * @return 订单第一个有账户类型的收款抵扣行的资金使用规则结果（参数同 getMoneyRuleResultMapBySaleOrder），没有这样的行时 null
     */
    public static OcdbdMoneyRuleResult getMoneyRuleResultBySaleOrder(Map<String, OcdbdMoneyRuleResult> resultMap, DynamicObject saleOrder) {
        for (DynamicObject recEntry : saleOrder.getDynamicObjectCollection("recentryentity")) {
            if (DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") > 0) {
                return getMoneyRuleResultByParam(resultMap, new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(saleOrder, "settleorgid"),
                        DynamicObjectUtils.getPkValue(saleOrder, "orderchannelid"), saleOrder.getDate("orderdate"),
                        DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"), saleOrder.getBigDecimal("sumreceivableamount")));
            }
        }
        return null;
    }

    /**
     * 匹配库存：没有交付计划行的商品明细，按商品取库存（ococic_inventory）中可销量最多的库存组织、仓库，
     * 生成一行交付计划，单位及数量取明细的单位和批准数量；没有可销量的不生成
     */
    public static void matchInventoryByBill(DynamicObject[] saleOrders) {
        for (DynamicObject saleOrder : saleOrders) {
            for (DynamicObject entry : saleOrder.getDynamicObjectCollection("itementry")) {
                inventoryMatchByEntry(saleOrder, entry, true);
            }
        }
    }

    /**
     * 按取价结果设置无组合父行、含税单价未定（<=0）的明细的含税单价、最低限价，并按批准数量重算价税合计；
     * 取价键与取价参数的构建一致（合并取价时每张单据一个分组号）
     */
    public static void setTaxPriceByPriceFetchResult(DynamicObject[] saleOrders, List<PriceFetchParam> priceParamList) {
        if (CommonUtils.isNull(priceParamList)) {
            return;
        }
        Map<String, PriceFetchResult> resultMap = PriceServiceUtil.batchGetItemPrice(priceParamList);
        boolean isMerge = SysParamsUtil.isMerGetPrice();
        int groupNo = 1;
        for (DynamicObject saleOrder : saleOrders) {
            SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrder);
            for (DynamicObject entry : saleOrder.getDynamicObjectCollection("itementry")) {
                if (entry.getLong("combineparentid") > 0 || entry.getBigDecimal("taxprice").signum() > 0) {
                    continue;
                }
                PriceFetchParam param = fetchTaxPriceBotp.builderPriceFetchParam(entry.getInt("seq") - 1);
                if (isMerge) {
                    param.setGroupNo(groupNo);
                }
                PriceFetchResult result = resultMap.get(param.getParamUniKey());
                if (result != null) {
                    entry.set("taxprice", result.getTaxPrice());
                    entry.set("lowestprice", result.getLowestPrice());
                    entry.set("taxamount", result.getTaxPrice().multiply(entry.getBigDecimal("approveqty")));
                }
            }
            groupNo++;
        }
    }
}
