/* Replacement for the base library kd.occ.ocbase: money use rules (ocdbd_moneyrule) lookup. */
package kd.occ.ocbase.business.helper;

import java.util.List;
import java.util.Map;

import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;

public class MoneyUseRuleHelper {

    public static Map<String, OcdbdMoneyRuleResult> queryOrderAmountRate(List<OcdbdMoneyRuleParam> paramList) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }
}
