package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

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

    /**
     * 收款抵扣：分摊冲抵的收款行（isshareoffset）本次使用金额与自动使用返利金额之和，按无组合父行的明细的价税合计比例
     * 分摊为明细的返利金额（recdiscount），保留两位小数，最后一行取余数
     */
    public static void calRecDiscount(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            BigDecimal sumRecDiscount = order.getDynamicObjectCollection("recentryentity").stream().filter(r -> r.getBoolean("isshareoffset"))
                    .map(r -> r.getBigDecimal("usedamount").add(r.getBigDecimal("autouserebateamount"))).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> entryList = order.getDynamicObjectCollection("itementry").stream()
                    .filter(r -> r.getLong("combineparentid") == 0).collect(Collectors.toList());
            BigDecimal sumTaxAmount = entryList.stream().map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal restAmount = sumRecDiscount;
            for (int i = 0; i < entryList.size(); i++) {
                BigDecimal recDiscount = restAmount;
                if (i < entryList.size() - 1) {
                    recDiscount = sumTaxAmount.signum() == 0 ? BigDecimal.ZERO
                            : sumRecDiscount.multiply(entryList.get(i).getBigDecimal("taxamount")).divide(sumTaxAmount, 2, RoundingMode.HALF_UP);
                }
                entryList.get(i).set("recdiscount", recDiscount);
                restAmount = restAmount.subtract(recDiscount);
            }
        }
    }

    /**
     * 占用资金池（isRelease 时占用释放）：有账户类型的收款抵扣行的本次使用金额与自动使用返利金额，
     * 记在订单结算组织、订货渠道、结算币种下该类型的账户；不能过账的订单整单不过账，各记一条错误
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orders, boolean isRelease) {
        List<AccountRecord> recordList = new ArrayList<>();
        for (DynamicObject order : orders) {
            for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
                BigDecimal amount = recEntry.getBigDecimal("usedamount").add(recEntry.getBigDecimal("autouserebateamount"));
                if (DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") == 0 || amount.signum() <= 0) {
                    continue;
                }
                AccountRecord record = new AccountRecord();
                record.setSettleOrgId(DynamicObjectUtils.getPkValue(order, "settleorgid"));
                record.setChannelId(DynamicObjectUtils.getPkValue(order, "orderchannelid"));
                record.setAccountTypeId(DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"));
                record.setCurrencyId(DynamicObjectUtils.getPkValue(order, "settlecurrencyid"));
                record.setAmount(amount);
                record.setBillEntity(order.getDynamicObjectType().getName());
                record.setBillId(DynamicObjectUtils.getPkValue(order));
                record.setEntryId(DynamicObjectUtils.getPkValue(recEntry));
                record.setUpdateType(isRelease ? AccountUpdateTypeEnum.occupyAmountRelease : AccountUpdateTypeEnum.occupyAmount);
                recordList.add(record);
            }
        }
        Map<Long, String> errorMap = RebateAccountServiceHelper.updateAccount(recordList, "submit");
        OperationResult result = new OperationResult();
        for (DynamicObject order : orders) {
            String error = errorMap.get(DynamicObjectUtils.getPkValue(order));
            if (error != null) {
                addErrorInfo(result, order, error);
            }
        }
        return result;
    }

    /**
     * 撤销收款抵扣：明细的返利金额清0
     */
    public static void CancelCalRecDiscount(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
                entry.set("recdiscount", BigDecimal.ZERO);
            }
        }
    }

    /**
     * @return 仍占用资金池金额（按日志）的订单各一条错误
     */
    public static OperationResult getSaleOrderAccountOccupyResult(List<DynamicObject> orderList) {
        OperationResult result = new OperationResult();
        for (DynamicObject order : orderList) {
            if (!RebateServiceHelper.getOccupiedAmountMap(order.getDynamicObjectType().getName(), DynamicObjectUtils.getPkValue(order)).isEmpty()) {
                addErrorInfo(result, order, "资金池占用金额不为0。");
            }
        }
        return result;
    }

    /**
     * 按预付款校验结果写订单的付款状态（paystatus）与资金更新时点（updatemoneytime，结果控制时点的值）；
     * isAutoSave 时也写入已保存的订单
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> orderList, List<OrderRecCheckResult> checkResultList, boolean isAutoSave) {
        List<DynamicObject> orders = new ArrayList<>(orderList);
        DynamicObject[] storedOrders = new DynamicObject[0];
        if (isAutoSave && !orderList.isEmpty()) {
            storedOrders = BusinessDataServiceHelper.load(orderList.stream().map(DynamicObject::getPkValue).toArray(), orderList.get(0).getDynamicObjectType());
            orders.addAll(Arrays.asList(storedOrders));
        }
        for (DynamicObject order : orders) {
            for (OrderRecCheckResult checkResult : checkResultList) {
                if (checkResult.getOrderId() == DynamicObjectUtils.getPkValue(order)) {
                    order.set("paystatus", checkResult.getRecCheckStatus().name());
                    order.set("updatemoneytime", checkResult.getControlTime().getValue());
                    break;
                }
            }
        }
        SaveServiceHelper.save(storedOrders);
    }

    /**
     * 自动使用返利：订单本次使用的政策返利金额（billrebateamount）减去返利抵扣行（收款抵扣类型"1"）的本次使用金额，
     * 按行顺序计入按比例分配（sharepercent）的返利抵扣行的自动使用返利金额，每行不超过其账户可用余额减本行本次使用金额；
     * 然后重算未收金额
     */
    public static void setAutoUseRebateAmount(DynamicObject order) {
        List<DynamicObject> rebateList = order.getDynamicObjectCollection("recentryentity").stream()
                .filter(r -> "1".equals(DynamicObjectUtils.getString(r.getDynamicObject("receiptoffsetid"), "type"))).collect(Collectors.toList());
        BigDecimal restAmount = rebateList.stream().map(r -> r.getBigDecimal("usedamount")).reduce(order.getBigDecimal("billrebateamount"), BigDecimal::subtract);
        for (DynamicObject recEntry : rebateList) {
            BigDecimal autoAmount = BigDecimal.ZERO;
            if (recEntry.getBoolean("sharepercent") && restAmount.signum() > 0) {
                BigDecimal available = ReturnOrderHandler.queryAvailableBalance(DynamicObjectUtils.getPkValue(order, "settleorgid")
                        + "_" + DynamicObjectUtils.getPkValue(order, "orderchannelid") + "_" + DynamicObjectUtils.getPkValue(recEntry, "accounttypeid")
                        + "_" + DynamicObjectUtils.getPkValue(order, "settlecurrencyid"));
                autoAmount = available == null ? BigDecimal.ZERO : available.subtract(recEntry.getBigDecimal("usedamount")).max(BigDecimal.ZERO).min(restAmount);
                restAmount = restAmount.subtract(autoAmount);
            }
            recEntry.set("autouserebateamount", autoAmount);
        }
        calcualteSumUnRecAmount(order);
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

    private static void addErrorInfo(OperationResult result, DynamicObject order, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo("saleorder_rebateaccount", ErrorLevel.Error, order.getPkValue());
        errorInfo.setMessage(String.join(":", order.getString("billno"), message));
        result.addErrorInfo(errorInfo);
    }
}
