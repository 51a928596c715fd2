/* Replacement for the base library kd.occ.ocbase: the prepayment check result of one order. */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

public class OrderRecCheckResult {

    private long orderId;
    /** 控制方式 */
    private ControlTypeEnum controlType;
    /** 控制时点 */
    private ControlTimeEnum controlTime;
    /** 校验结果 */
    private RecCheckStatusEnum recCheckStatus;
    /** 本次占用金额 */
    private BigDecimal usedAmount = BigDecimal.ZERO;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public ControlTypeEnum getControlType() {
        return controlType;
    }

    public void setControlType(ControlTypeEnum controlType) {
        this.controlType = controlType;
    }

    public ControlTimeEnum getControlTime() {
        return controlTime;
    }

    public void setControlTime(ControlTimeEnum controlTime) {
        this.controlTime = controlTime;
    }

    public RecCheckStatusEnum getRecCheckStatus() {
        return recCheckStatus;
    }

    public void setRecCheckStatus(RecCheckStatusEnum recCheckStatus) {
        this.recCheckStatus = recCheckStatus;
    }

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }
}
