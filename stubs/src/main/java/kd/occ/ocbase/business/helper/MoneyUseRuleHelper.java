/* Replacement for the base library kd.occ.ocbase: money use rules (ocdbd_moneyrule) lookup. */
package kd.occ.ocbase.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

public class MoneyUseRuleHelper {

    /**
     * 按结算组织、渠道、账户类型查询资金使用规则；没有规则时 enable 为 "2"（不限制）
     *
     * @return 参数唯一键 → 规则结果，每个参数都有结果
     */
    public static Map<String, OcdbdMoneyRuleResult> queryOrderAmountRate(List<OcdbdMoneyRuleParam> paramList) {
        Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(paramList.size());
        for (OcdbdMoneyRuleParam param : paramList) {
            QFilter filter = new QFilter("settleorg", "=", param.getSettleOrgId())
                    .and("channel", "=", param.getChannelId())
                    .and("accounttype", "=", param.getAccountTypeId());
            DynamicObject[] rules = BusinessDataServiceHelper.load("ocdbd_moneyrule", "id", filter.toArray());
            OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
            result.setAccountTypeId(param.getAccountTypeId());
            result.setEnable("2");
            if (rules.length > 0) {
                DynamicObject rule = rules[0];
                result.setMoneyRuleId(rule.getLong("id"));
                result.setEnable(rule.getString("enable"));
                result.setAmount(rule.getBigDecimal("amount"));
                result.setMinAmount(rule.getBigDecimal("amount"));
                result.setAmountRate(rule.getBigDecimal("amountrate"));
                result.setSharePercent(rule.getBoolean("sharepercent"));
            }
            resultMap.put(param.getParamUniqueKey(), result);
        }
        return resultMap;
    }
}
