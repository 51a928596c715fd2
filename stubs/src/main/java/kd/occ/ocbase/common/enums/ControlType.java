/* Replacement for the base library kd.occ.ocbase: control types of the customer parameters. */
package kd.occ.ocbase.common.enums;

public enum ControlType {
    /** 强控 */
    STRONG_CONTROL,
    /** 警告 */
    WARNNING,
    /** 不控制 */
    NO_CONTROL
}
