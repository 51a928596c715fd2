package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单数量、金额联动计算：按交付计划数量、批准数量重算行的数量与金额，再汇总表头合计。
 */
public class SaleOrderAlgorithmForBotp {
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
        subEntry.set("sub_assistqty", assistUnitId == 0 ? BigDecimal.ZERO
                : UnitConvertHelper.calculateDestQty(qty, itemId, unitId, assistUnitId));
    }

    public void calQtysByApproveQty(int rowIndex) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public void calByQty(int rowIndex) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public void calStandardAmount(int rowIndex) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public void calTotalFields() {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }
}
