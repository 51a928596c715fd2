/* Replacement for the base library kd.occ.ocbase: the money use rule found for one query. */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class OcdbdMoneyRuleResult {

    /** 是否启用："0" 不可使用，"1" 部分可使用，"2" 不限制 */
    private String enable;
    /** 金额 */
    private BigDecimal amount = BigDecimal.ZERO;
    /** 比例(%) */
    private BigDecimal amountRate = BigDecimal.ZERO;
    /** 最小金额 */
    private BigDecimal minAmount = BigDecimal.ZERO;
    private long moneyRuleId;
    private long accountTypeId;
    /** 是否分配比例 */
    private boolean sharePercent;

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountRate() {
        return amountRate;
    }

    public void setAmountRate(BigDecimal amountRate) {
        this.amountRate = amountRate;
    }

    public BigDecimal getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(BigDecimal minAmount) {
        this.minAmount = minAmount;
    }

    public long getMoneyRuleId() {
        return moneyRuleId;
    }

    public void setMoneyRuleId(long moneyRuleId) {
        this.moneyRuleId = moneyRuleId;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(long accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    public boolean isSharePercent() {
        return sharePercent;
    }

    public void setSharePercent(boolean sharePercent) {
        this.sharePercent = sharePercent;
    }
}
