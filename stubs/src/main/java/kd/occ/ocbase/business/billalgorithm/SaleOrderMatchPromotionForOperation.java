/* Replacement for the base library kd.occ.ocbase: promotion matching of one sale order on save. */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;

public class SaleOrderMatchPromotionForOperation {
    private final DynamicObject saleOrder;

    public SaleOrderMatchPromotionForOperation(DynamicObject saleOrder) {
        this.saleOrder = saleOrder;
    }

    public void matchPromotion() {
        throw new UnsupportedOperationException("sale order save");
    }
}
