/*
 * Recalculates one sale order's quantities and amounts in memory. A caller first sets a row's
 * approveqty, then runs the quantity conversion, the amount calculation and the local-currency
 * step for that row in that order, and finishes with calTotalFields. Each step reads what the
 * previous one wrote: calByQty writes taxamount, amount and tax, calStandardAmount scales those by
 * the exchange rate, and calTotalFields sums all six onto the header. The only state the steps
 * share is the wrapped order, and nothing is saved here.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单数量、金额联动计算：按交付计划数量、批准数量重算行的数量与金额，再汇总表头合计。
 */
public class SaleOrderAlgorithmForBotp {
    /**
     * Every method reads and writes this object's itementry rows by index, so its changes are
     * visible to whoever passed the order in.
     */
    private final DynamicObject saleOrder;

    public SaleOrderAlgorithmForBotp(DynamicObject saleOrder) {
        this.saleOrder = saleOrder;
    }

    /**
     * 按交付计划数量（sub_qty）经商品的单位换算重算交付计划行的基本数量与辅助数量，无辅助单位时为0
     *
     * @param subEntry 交付计划行
     */
    public void calQtysBySubQty(DynamicObject subEntry) {
        BigDecimal qty = subEntry.getBigDecimal("sub_qty");
        long itemId = DynamicObjectUtils.getPkValue(subEntry, "sub_itemid");
        long unitId = DynamicObjectUtils.getPkValue(subEntry, "sub_unitid");
        long assistUnitId = DynamicObjectUtils.getPkValue(subEntry, "sub_assistunitid");
        subEntry.set("sub_baseqty", UnitConvertHelper.calculateDestQty(qty, itemId, unitId,
                DynamicObjectUtils.getPkValue(subEntry, "sub_baseunitid")));
        // A zero primary key means no assist unit is set, so the conversion is skipped rather than
        // called with unit 0.
        subEntry.set("sub_assistqty", assistUnitId == 0 ? BigDecimal.ZERO
                : UnitConvertHelper.calculateDestQty(qty, itemId, unitId, assistUnitId));
    }

    /**
     * 按批准数量经商品的单位换算重算明细行的批准基本数量与辅助数量（assistqty），无辅助单位时为0
     *
     * @param rowIndex 明细行下标
     */
    public void calQtysByApproveQty(int rowIndex) {
        // getEntry indexes itementry directly, so rowIndex must lie within the collection.
        DynamicObject entry = getEntry(rowIndex);
        BigDecimal qty = entry.getBigDecimal("approveqty");
        long itemId = DynamicObjectUtils.getPkValue(entry, "itemid");
        long unitId = DynamicObjectUtils.getPkValue(entry, "unit");
        long assistUnitId = DynamicObjectUtils.getPkValue(entry, "assistunitid");
        entry.set("approvebaseqty", UnitConvertHelper.calculateDestQty(qty, itemId, unitId,
                DynamicObjectUtils.getPkValue(entry, "baseunit")));
        entry.set("assistqty", assistUnitId == 0 ? BigDecimal.ZERO
                : UnitConvertHelper.calculateDestQty(qty, itemId, unitId, assistUnitId));
    }

    /**
     * 按批准数量与单价重算明细行金额（两位小数）：价税合计 = 实际含税单价 × 数量，折扣额 = (含税单价 - 实际含税单价) × 数量，
     * 金额 = 价税合计 / (1 + 税率%)，税额 = 价税合计 - 金额
     *
     * @param rowIndex 明细行下标
     */
    public void calByQty(int rowIndex) {
        DynamicObject entry = getEntry(rowIndex);
        BigDecimal qty = entry.getBigDecimal("approveqty");
        BigDecimal actualTaxPrice = entry.getBigDecimal("actualtaxprice");
        // The price-tax total is rounded to two places first, and amount and tax are both derived
        // from the rounded value, so amount plus tax always equals taxamount. Example: actual tax
        // price 11.30, qty 3, tax rate 13 gives taxamount 33.90, amount 33.90 / 1.13 = 30.00 and
        // tax 3.90.
        BigDecimal taxAmount = actualTaxPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP);
        // The tax rate is stored as a percent, so 13 becomes 0.13; dividing by one hundred always
        // terminates, so that division needs no scale.
        BigDecimal amount = taxAmount.divide(BigDecimal.ONE.add(entry.getBigDecimal("taxrate")
                .divide(BigDecimalConstants.ONEHUNDRED)), 2, RoundingMode.HALF_UP);
        // The discount is rounded on its own. Example: tax price 12.00, actual 11.30, qty 3 gives
        // 0.70 × 3 = 2.10.
        entry.set("discountamount", entry.getBigDecimal("taxprice").subtract(actualTaxPrice).multiply(qty).setScale(2, RoundingMode.HALF_UP));
        entry.set("taxamount", taxAmount);
        entry.set("amount", amount);
        entry.set("tax", taxAmount.subtract(amount));
    }

    /**
     * 按表头汇率（exchangerate）重算明细行的本位币金额、税额与价税合计（两位小数）
     *
     * @param rowIndex 明细行下标
     */
    public void calStandardAmount(int rowIndex) {
        DynamicObject entry = getEntry(rowIndex);
        BigDecimal rate = saleOrder.getBigDecimal("exchangerate");
        // Writes localamount, localtax and localtaxamount, and rounds each one separately.
        // Example: rate 7.1 and amount 30.00 give localamount 213.00.
        for (String key : new String[]{"amount", "tax", "taxamount"}) {
            entry.set("local" + key, entry.getBigDecimal(key).multiply(rate).setScale(2, RoundingMode.HALF_UP));
        }
    }

    /**
     * 汇总表头合计：数量合计（sumqty，组合商品行除外，同保存），金额、税额、价税合计及其本位币合计（无组合父行的明细，
     * 组合子行的金额由组合行分摊而来）
     */
    public void calTotalFields() {
        String[] keys = {"amount", "tax", "taxamount", "localamount", "localtax", "localtaxamount"};
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        BigDecimal sumQty = BigDecimal.ZERO;
        for (DynamicObject entry : saleOrder.getDynamicObjectCollection("itementry")) {
            // The two filters are independent. A combination-goods row adds its amounts but not
            // its quantity, while a row with a combination parent adds its quantity only when its
            // own item is not combination goods.
            if (!GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(entry.getDynamicObject("itemid"), "itemtypeid"))) {
                sumQty = sumQty.add(entry.getBigDecimal("approveqty"));
            }
            if (entry.getLong("combineparentid") == 0) {
                for (int i = 0; i < keys.length; i++) {
                    sums[i] = sums[i].add(entry.getBigDecimal(keys[i]));
                }
            }
        }
        saleOrder.set("sumqty", sumQty);
        for (int i = 0; i < keys.length; i++) {
            // Header field names are "sum" plus the key, for example sumamount or sumlocaltax.
            saleOrder.set("sum" + keys[i], sums[i]);
        }
    }

    private DynamicObject getEntry(int rowIndex) {
        return saleOrder.getDynamicObjectCollection("itementry").get(rowIndex);
    }
}
