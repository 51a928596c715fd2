/* Replacement for the base library kd.occ.ocbase: when a money use setting controls an order. */
package kd.occ.ocbase.common.enums.occba;

public enum ControlTimeEnum {
    /** 不控制 */
    NO_CONTROL("0"),
    /** 提交时 */
    SUBMIT("1"),
    /** 审核时 */
    AUDIT("2");

    private final String value;

    ControlTimeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
