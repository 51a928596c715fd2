/* Replacement for the base library kd.occ.ocbase: how a shortage of stock on hand is handled (customer parameter). */
package kd.occ.ocbase.common.enums.custparam;

public enum InventoryMatchType {
    /** 报错 */
    ERROR,
    /** 警告 */
    WARNNING,
    /** 不控制 */
    NOCONTROL
}
