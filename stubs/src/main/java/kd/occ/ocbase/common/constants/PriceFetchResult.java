/* Replacement for the base library kd.occ.ocbase: the prices fetched for one price fetch request. */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class PriceFetchResult {

    /** 含税单价 */
    private BigDecimal taxPrice = BigDecimal.ZERO;
    /** 最低限价 */
    private BigDecimal lowestPrice = BigDecimal.ZERO;

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(BigDecimal lowestPrice) {
        this.lowestPrice = lowestPrice;
    }
}
