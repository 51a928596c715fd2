package kd.occ.ocbsoc.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 销售订单数量、金额联动计算：按交付计划数量、批准数量重算行的数量与金额，再汇总表头合计。
 */
public class SaleOrderAlgorithmForBotp {
    private final DynamicObject saleOrder;

    public SaleOrderAlgorithmForBotp(DynamicObject saleOrder) {
        this.saleOrder = saleOrder;
    }

    public void calQtysBySubQty(DynamicObject subEntry) {
        throw new UnsupportedOperationException("sale order save");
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
