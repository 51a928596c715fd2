/* Replacement for the base library kd.occ.ocbase: one change of a fund-pool (rebate) account. */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

public class AccountRecord {

    /** 结算组织 */
    private long settleOrgId;
    /** 渠道 */
    private long channelId;
    /** 账户类型 */
    private long accountTypeId;
    /** 币别 */
    private long currencyId;
    /** 变更金额 */
    private BigDecimal amount = BigDecimal.ZERO;
    /** 来源单据实体 */
    private String billEntity;
    private long billId;
    private long entryId;
    /** 变更类型 */
    private AccountUpdateTypeEnum updateType;

    public long getSettleOrgId() {
        return settleOrgId;
    }

    public void setSettleOrgId(long settleOrgId) {
        this.settleOrgId = settleOrgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(long accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public AccountUpdateTypeEnum getUpdateType() {
        return updateType;
    }

    public void setUpdateType(AccountUpdateTypeEnum updateType) {
        this.updateType = updateType;
    }
}
