/* Replacement for the base library kd.occ.ocbase: the kinds of fund-pool account change. */
package kd.occ.ocbase.common.enums;

public enum AccountUpdateTypeEnum {
    /** 使用 */
    useAmount,
    /** 使用释放 */
    useAmountRelease,
    /** 占用 */
    occupyAmount,
    /** 占用释放 */
    occupyAmountRelease
}
