/* Replacement for the base library kd.occ.ocbase: builds the price query of one sale order row. */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SaleOrderFetchTaxPriceBotp {
    private final DynamicObject saleOrder;

    public SaleOrderFetchTaxPriceBotp(DynamicObject saleOrder) {
        this.saleOrder = saleOrder;
    }

    /**
     * @param rowIndex 商品明细行下标
     * @return 该行商品、单位的取价参数
     */
    public PriceFetchParam builderPriceFetchParam(int rowIndex) {
        DynamicObject entry = saleOrder.getDynamicObjectCollection("itementry").get(rowIndex);
        return new PriceFetchParam(DynamicObjectUtils.getPkValue(entry, "itemid"), DynamicObjectUtils.getPkValue(entry, "unit"));
    }
}
