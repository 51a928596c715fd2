/* Plain stand-in for the promotion engine of the base library kd.occ.ocbase: no promotion policies are kept here, so matching leaves the order's promotion rows (promotion_entry) as they are. */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;

public class SaleOrderMatchPromotionForOperation {
    private final DynamicObject saleOrder;

    public SaleOrderMatchPromotionForOperation(DynamicObject saleOrder) {
        this.saleOrder = saleOrder;
    }

    /**
     * 匹配促销：无促销政策可匹配，订单的促销明细保持不变
     */
    public void matchPromotion() {
    }
}
