/* Replacement for the base library kd.occ.ocbase: the inventory match result of one order line. */
package kd.occ.ocbase.common.pojo.ocic;

import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;

public class InventoryMatchResultVO {

    /** 商品明细分录ID */
    private String customerKey;
    /** 可销量状态 */
    private InventoryMatchStatusEnum queryAllotStatus;
    /** 即时库存状态 */
    private InventoryMatchStatusEnum entityInvStatus;

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public InventoryMatchStatusEnum getQueryAllotStatus() {
        return queryAllotStatus;
    }

    public void setQueryAllotStatus(InventoryMatchStatusEnum queryAllotStatus) {
        this.queryAllotStatus = queryAllotStatus;
    }

    public InventoryMatchStatusEnum getEntityInvStatus() {
        return entityInvStatus;
    }

    public void setEntityInvStatus(InventoryMatchStatusEnum entityInvStatus) {
        this.entityInvStatus = entityInvStatus;
    }
}
