package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;

/**
 * 销售订单业务处理：资金池占用与释放、收款抵扣、源单数量回写。
 */
public class SaleOrderHelper {

    public static String batchEditSourceOrder(Map<String, BigDecimal> sourceBillNeedChangeQtyMap, boolean isBatchEdit) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public static OperationResult releaseRebateAccountByEntryClose(DynamicObject[] orders, List<Long> entryIdList, OperateOption option) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    public static OperationResult releaseRebateAccountByEntryUnClose(DynamicObject[] orders, List<Long> entryIdList, OperateOption option) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    public static OperationResult releaseRebateAccountBySaleOrderClose(DynamicObject[] orders, OperateOption option) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    public static OperationResult releaseRebateAccountBySaleOrderUnClose(DynamicObject[] orders, OperateOption option) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    public static void calRecDiscount(DynamicObject[] orders) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orders, boolean isRelease) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static void CancelCalRecDiscount(DynamicObject[] orders) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static OperationResult getSaleOrderAccountOccupyResult(List<DynamicObject> orderList) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static void saveSaleOrderPaystatus(List<DynamicObject> orderList, List<OrderRecCheckResult> checkResultList, boolean isAutoSave) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    public static void setAutoUseRebateAmount(DynamicObject order) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }

    /**
     * 按明细汇总表头金额：应收金额 = 无组合父行的明细（组合子行的金额由组合行分摊而来）的价税合计之和；
     * 未收金额 = 应收金额 - 收款抵扣行的本次使用金额与自动使用返利金额之和
     */
    public static void calcualteSumUnRecAmount(DynamicObject order) {
        BigDecimal sumReceivableAmount = BigDecimal.ZERO;
        for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
            if (entry.getLong("combineparentid") == 0) {
                sumReceivableAmount = sumReceivableAmount.add(entry.getBigDecimal("taxamount"));
            }
        }
        BigDecimal sumUsedAmount = BigDecimal.ZERO;
        for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
            sumUsedAmount = sumUsedAmount.add(recEntry.getBigDecimal("usedamount")).add(recEntry.getBigDecimal("autouserebateamount"));
        }
        order.set("sumreceivableamount", sumReceivableAmount);
        order.set("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
    }

    public static void editCombEntry(DynamicObject order, int rowIndex, SaleOrderAlgorithmForBotp algorithm) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public static void setRecEntry(DynamicObject order, OcdbdMoneyRuleResult ruleResult) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }
}
