/* Replacement for the base library kd.occ.ocbase: the query of a money use rule (org, channel, account type). */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.Date;

public class OcdbdMoneyRuleParam {

    private final long settleOrgId;
    private final long channelId;
    private final Date date;
    private final long accountTypeId;
    private final BigDecimal amount;

    public OcdbdMoneyRuleParam(long settleOrgId, long channelId, Date date, long accountTypeId, BigDecimal amount) {
        this.settleOrgId = settleOrgId;
        this.channelId = channelId;
        this.date = date;
        this.accountTypeId = accountTypeId;
        this.amount = amount;
    }

    public long getSettleOrgId() {
        return settleOrgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public Date getDate() {
        return date;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * @return 结算组织_渠道_账户类型
     */
    public String getParamUniqueKey() {
        return settleOrgId + "_" + channelId + "_" + accountTypeId;
    }
}
