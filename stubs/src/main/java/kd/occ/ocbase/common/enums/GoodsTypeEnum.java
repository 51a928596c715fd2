/* Replacement for the base library kd.occ.ocbase: item types (the value is the item type id). */
package kd.occ.ocbase.common.enums;

public enum GoodsTypeEnum {
    /** 组合商品 */
    COMBINEGOODS("3");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
