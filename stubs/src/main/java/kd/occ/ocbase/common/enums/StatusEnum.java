/* Replacement for the base library kd.occ.ocbase: bill status values. */
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
    /** 暂存 */
    DRAFT("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
