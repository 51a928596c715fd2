/* Replacement for the base library kd.occ.ocbase: prepayment check status of an order. */
package kd.occ.ocbase.common.enums;

public enum RecCheckStatusEnum {
    /** 预付款足够 */
    PAYMENT,
    /** 预付款不足 */
    NOPAYMENT
}
