/* Replacement for the base library kd.occ.ocbase: the query of a money use rule (org, channel, account type). */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.Date;

public class OcdbdMoneyRuleParam {

    private final long settleOrgId;
    private final long channelId;
    private final long accountTypeId;

    public OcdbdMoneyRuleParam(long settleOrgId, long channelId, Date date, long accountTypeId, BigDecimal amount) {
        this.settleOrgId = settleOrgId;
        this.channelId = channelId;
        this.accountTypeId = accountTypeId;
    }

    public long getSettleOrgId() {
        return settleOrgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    /**
     * @return 结算组织_渠道_账户类型
     */
    public String getParamUniqueKey() {
        return settleOrgId + "_" + channelId + "_" + accountTypeId;
    }
}
