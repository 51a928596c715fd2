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

    public static void calcualteSumUnRecAmount(DynamicObject order) {
        throw new UnsupportedOperationException("sale order save");
    }

    public static void editCombEntry(DynamicObject order, int rowIndex, SaleOrderAlgorithmForBotp algorithm) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public static void setRecEntry(DynamicObject order, OcdbdMoneyRuleResult ruleResult) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }
}
