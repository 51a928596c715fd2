/*
 * Supports return-order operations that give rebate money back to fund-pool accounts.
 * handleReturnOrderForRebate recomputes each return row's rebate share from its source sale-order
 * row and spreads the total over the receipt rows marked for share offset. createAccountRecord
 * turns one receipt row into an account change, and batchUpdateRebateAccount posts these through
 * RebateAccountServiceHelper.updateAccount and drops failed bills from the running operation. The
 * remaining methods are read-only checks and sums over the order's rows, plus a balance lookup
 * keyed by the string buildAvailableBalanceAmountKey builds and queryAvailableBalance parses.
 */
package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbsoc.business.helper.RebateAccountServiceHelper;

/**
 * 退货单处理：返利金额回退、资金池账户更新与可用余额查询。
 */
public class ReturnOrderHandler {

    /**
     * 资金池账户变更记录：退货单的结算组织、余额渠道、结算币种与收款行的账户类型，金额为本次回退金额
     */
    public static AccountRecord createAccountRecord(DynamicObject returnOrder, DynamicObject recEntry, AccountUpdateTypeEnum updateType) {
        AccountRecord record = new AccountRecord();
        record.setSettleOrgId(DynamicObjectUtils.getPkValue(returnOrder, "settleorgid"));
        record.setChannelId(DynamicObjectUtils.getPkValue(returnOrder, "balancechannelid"));
        record.setAccountTypeId(DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"));
        record.setCurrencyId(DynamicObjectUtils.getPkValue(returnOrder, "settlecurrencyid"));
        // Takes the receipt row's current usedamount, so a reallocation by
        // handleReturnOrderForRebate shows up here only if that method ran first.
        record.setAmount(recEntry.getBigDecimal("usedamount"));
        // The runtime type name is stored in the account log, which
        // RebateAccountServiceHelper.balanceRollback later filters on.
        record.setBillEntity(returnOrder.getDynamicObjectType().getName());
        record.setBillId(DynamicObjectUtils.getPkValue(returnOrder));
        record.setEntryId(DynamicObjectUtils.getPkValue(recEntry));
        record.setUpdateType(updateType);
        return record;
    }

    /**
     * 过账资金池账户变更；账户不能过账的单据记错误并退出本次操作
     */
    public static void batchUpdateRebateAccount(BeginOperationTransactionArgs e, OperationResult operationResult, List<AccountRecord> accountRecordList) {
        // Error keys are bill ids. updateAccount posts nothing for a failed bill and restores the
        // accounts that bill touched.
        Map<Long, String> errorMap = RebateAccountServiceHelper.updateAccount(accountRecordList, e.getOperationKey());
        if (errorMap.isEmpty()) {
            // With no failures, the operation's entity list is left as it is.
            return;
        }
        List<DynamicObject> successList = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject returnOrder : e.getDataEntities()) {
            long returnOrderId = DynamicObjectUtils.getPkValue(returnOrder);
            if (errorMap.containsKey(returnOrderId)) {
                OperateErrorInfo errorInfo = new OperateErrorInfo("returnorder_rebateaccount", ErrorLevel.Error, returnOrderId);
                errorInfo.setMessage(String.join(":", returnOrder.getString("billno"), errorMap.get(returnOrderId)));
                operationResult.addErrorInfo(errorInfo);
            } else {
                successList.add(returnOrder);
            }
        }
        // Later stages of the operation see only the bills that posted; the failed ones stay
        // behind only as error entries.
        e.setDataEntities(successList.toArray(new DynamicObject[successList.size()]));
    }

    /**
     * 退货单返利金额：源自销售订单的明细行按退货数量分摊源单行的返利金额（recdiscount / approveqty * qty），
     * 合计计入分摊抵缴的收款行本次回退金额，多行时按各行原本次回退金额的比例（原金额均为0时计入第一行）。
     * 没有源自销售订单的明细行的退货单不处理。
     */
    public static void handleReturnOrderForRebate(DynamicObject[] returnOrders) {
        // 源销售订单明细行
        Set<Object> saleOrderIds = new HashSet<>();
        // Collects the distinct source order ids of rows pushed from sale orders, so a single load
        // fetches every source order.
        for (DynamicObject returnOrder : returnOrders) {
            for (DynamicObject itemEntry : returnOrder.getDynamicObjectCollection("itementry")) {
                if ("ocbsoc_saleorder".equals(itemEntry.getString("srcbillentity"))) {
                    saleOrderIds.add(DynamicObjectUtils.getPkValue(itemEntry, "mainbillid"));
                }
            }
        }
        Map<Long, DynamicObject> srcEntryMap = new HashMap<>();
        // Source rows from all loaded orders go into one map keyed by row id, which the loop below
        // matches against mainbillentryid.
        for (DynamicObject saleOrder : BusinessDataServiceHelper.load(saleOrderIds.toArray(), MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder"))) {
            for (DynamicObject srcEntry : saleOrder.getDynamicObjectCollection("itementry")) {
                srcEntryMap.put(DynamicObjectUtils.getPkValue(srcEntry), srcEntry);
            }
        }

        for (DynamicObject returnOrder : returnOrders) {
            // null means no row came from a sale order yet. A total of zero still triggers
            // redistribution, and null skips it.
            BigDecimal sumRecDiscount = null;
            for (DynamicObject itemEntry : returnOrder.getDynamicObjectCollection("itementry")) {
                DynamicObject srcEntry = "ocbsoc_saleorder".equals(itemEntry.getString("srcbillentity"))
                        ? srcEntryMap.get(DynamicObjectUtils.getPkValue(itemEntry, "mainbillentryid")) : null;
                if (srcEntry == null) {
                    continue;
                }
                BigDecimal srcQty = srcEntry.getBigDecimal("approveqty");
                // A source row with zero approved quantity gives a zero share instead of dividing
                // by zero. Example: source recdiscount 30, approveqty 10, return qty 4 gives 30 ×
                // 4 / 10 = 12.00.
                BigDecimal recDiscount = srcQty.signum() == 0 ? BigDecimal.ZERO : srcEntry.getBigDecimal("recdiscount")
                        .multiply(itemEntry.getBigDecimal("qty")).divide(srcQty, 2, RoundingMode.HALF_UP);
                itemEntry.set("recdiscount", recDiscount);
                sumRecDiscount = sumRecDiscount == null ? recDiscount : sumRecDiscount.add(recDiscount);
            }
            if (sumRecDiscount == null) {
                continue;
            }
            // 分摊抵缴的收款行按原本次回退金额比例分配，最后一行取余数
            List<DynamicObject> shareRecEntries = returnOrder.getDynamicObjectCollection("recentryentity").stream()
                    .filter(r -> r.getBoolean("isshareoffset")).collect(Collectors.toList());
            // The old usedamount values set the proportions before any of them is overwritten.
            BigDecimal sumOldUsedAmount = shareRecEntries.stream().map(r -> r.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // If no receipt row is marked isshareoffset, the loop below does nothing and the total
            // is not placed anywhere.
            BigDecimal restAmount = sumRecDiscount;
            for (int i = 0; i < shareRecEntries.size(); i++) {
                DynamicObject recEntry = shareRecEntries.get(i);
                BigDecimal usedAmount = restAmount;
                if (i < shareRecEntries.size() - 1) {
                    // Example: total 12 and two share rows holding 20 and 10 give the first row 12
                    // × 20 / 30 = 8.00 and the last row the rest, 4.00. If the old amounts sum to
                    // zero, the first row takes the whole total and later rows take 0.
                    usedAmount = sumOldUsedAmount.signum() == 0 ? (i == 0 ? sumRecDiscount : BigDecimal.ZERO)
                            : sumRecDiscount.multiply(recEntry.getBigDecimal("usedamount")).divide(sumOldUsedAmount, 2, RoundingMode.HALF_UP);
                }
                recEntry.set("usedamount", usedAmount);
                restAmount = restAmount.subtract(usedAmount);
            }
        }
    }

    public static boolean isUseRebateAmount() {
        return SysParamsUtil.isUseRebateAmount();
    }

    /**
     * 是否有明细行源自给定的单据
     */
    public static boolean isPushedReturnOrder(DynamicObject returnOrder, String[] srcBillEntities) {
        List<String> srcBillEntityList = Arrays.asList(srcBillEntities);
        // True as soon as one row matches; an order with no rows gives false.
        return returnOrder.getDynamicObjectCollection("itementry").stream()
                .anyMatch(r -> srcBillEntityList.contains(r.getString("srcbillentity")));
    }

    /**
     * 价税合计 + 明细行返利金额之和
     */
    public static BigDecimal calTaxAmountAndRecDiscountSum(DynamicObject returnOrder) {
        // The reduction starts from the header sumtaxamount, so the result is sumtaxamount plus
        // the sum of the rows' recdiscount.
        return returnOrder.getDynamicObjectCollection("itementry").stream().map(r -> r.getBigDecimal("recdiscount"))
                .reduce(returnOrder.getBigDecimal("sumtaxamount"), BigDecimal::add);
    }

    /**
     * 收款类型不为"2"（预付款）的收款行本次回退金额之和
     */
    public static BigDecimal calNoPaymentTypeUsedAmountSum(DynamicObject returnOrder) {
        // Rows without a receipt-offset reference are counted, because isPaymentType2ReceiptOffset
        // returns false for them.
        return returnOrder.getDynamicObjectCollection("recentryentity").stream().filter(r -> !isPaymentType2ReceiptOffset(r))
                .map(r -> r.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 收款类型为"1"（返利账户抵扣）且有账户类型的收款行按资金使用规则校验
     */
    public static boolean isCheckMoneyUseRule(DynamicObject recEntry) {
        DynamicObject receiptOffset = recEntry.getDynamicObject("receiptoffsetid");
        // Both a type of "1" and a filled account type are required; either one missing gives
        // false.
        return receiptOffset != null && "1".equals(receiptOffset.getString("type")) && recEntry.getDynamicObject("accounttypeid") != null;
    }

    /**
     * 收款抵扣行的收款类型为"2"（预付款，可用余额抵扣）
     */
    public static boolean isPaymentType2ReceiptOffset(DynamicObject recEntry) {
        DynamicObject receiptOffset = recEntry.getDynamicObject("receiptoffsetid");
        return receiptOffset != null && "2".equals(receiptOffset.getString("type"));
    }

    /**
     * 资金池账户的键：结算组织_余额渠道_账户类型_币种
     */
    public static String buildAvailableBalanceAmountKey(DynamicObject returnOrder, DynamicObject recEntry) {
        // The format must stay in step with queryAvailableBalance, which splits on "_" and parses
        // four longs, for example "101_202_303_404".
        return DynamicObjectUtils.getPkValue(returnOrder, "settleorgid")
                + "_" + DynamicObjectUtils.getPkValue(returnOrder, "balancechannelid")
                + "_" + DynamicObjectUtils.getPkValue(recEntry, "accounttypeid")
                + "_" + DynamicObjectUtils.getPkValue(returnOrder, "settlecurrencyid");
    }

    /**
     * 按键查询资金池账户的可用余额（余额 - 占用金额），无账户时返回 null
     */
    public static BigDecimal queryAvailableBalance(String key) {
        // The key must have exactly four numeric parts in the order settle org, channel, account
        // type, currency; SaleOrderHelper.setAutoUseRebateAmount builds the same format.
        String[] ids = key.split("_");
        QFilter filter = new QFilter("settleorg", "=", Long.parseLong(ids[0]))
                .and("channel", "=", Long.parseLong(ids[1]))
                .and("accounttype", "=", Long.parseLong(ids[2]))
                .and("currency", "=", Long.parseLong(ids[3]));
        DynamicObject[] accounts = BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", filter.toArray());
        if (accounts.length == 0) {
            // null, not zero, signals that no account matches, so callers can tell the two apart.
            return null;
        }
        // If several accounts match, the first one loaded is used; the result can be negative when
        // the occupied amount exceeds the balance.
        return accounts[0].getBigDecimal("balance").subtract(accounts[0].getBigDecimal("occupiedamount"));
    }
}
