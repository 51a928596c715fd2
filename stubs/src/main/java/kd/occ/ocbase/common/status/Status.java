/* Replacement for the base library kd.occ.ocbase: bill status; toString() gives the status letter. */
package kd.occ.ocbase.common.status;

public enum Status {
    /** 已保存 */
    SAVED("A"),
    /** 已提交 */
    SUBMITED("B"),
    /** 已审核 */
    AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
