/* Replacement for the base library kd.occ.ocbase: sale order status values. */
package kd.occ.ocbase.common.status;

public enum SaleOrderStatus {
    /** 暂存 */
    DRAFT("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    SaleOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
