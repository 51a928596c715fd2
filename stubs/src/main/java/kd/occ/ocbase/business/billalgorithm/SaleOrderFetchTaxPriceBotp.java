/* Replacement for the base library kd.occ.ocbase: builds the price query of one sale order row. */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.PriceFetchParam;

public class SaleOrderFetchTaxPriceBotp {
    private final DynamicObject saleOrder;

    public SaleOrderFetchTaxPriceBotp(DynamicObject saleOrder) {
        this.saleOrder = saleOrder;
    }

    public PriceFetchParam builderPriceFetchParam(int rowIndex) {
        throw new UnsupportedOperationException("sale order save");
    }
}
