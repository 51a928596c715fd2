/* Replacement for the base library kd.occ.ocbase: inventory match status of an order line. */
package kd.occ.ocbase.common.enums.ococic;

public enum InventoryMatchStatusEnum {
    /** 充足 */
    ENOUGH,
    /** 不足 */
    NO_ENOUGH
}
