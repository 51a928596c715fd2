/* Replacement for the base library kd.occ.ocbase: how a money use setting controls an order. */
package kd.occ.ocbase.common.enums.occba;

public enum ControlTypeEnum {
    /** 取消交易 */
    CANCEL,
    /** 不控制 */
    NO_CONTROL
}
