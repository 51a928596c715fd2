/*
 * Handles sale-order operations around fund-pool rebate accounts and source-quantity writeback.
 * Submit, close and unclose build AccountRecords from the receipt rows (recentryentity) and post
 * them through RebateAccountServiceHelper.updateAccount, with each failing order reported as an
 * error in an OperationResult. calRecDiscount and CancelCalRecDiscount set or clear each row's
 * rebate share, which row-level close later sums. batchEditSourceOrder loads orders, reruns
 * SaleOrderAlgorithmForBotp for each changed row and its combination children, totals the header,
 * refits the receipt rows with setRecEntry and saves through the save operation. The amount
 * helpers share one rule: only rows without a combination parent contribute their price-tax total
 * to the receivable amount.
 */
package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * 销售订单业务处理：资金池占用与释放、收款抵扣、源单数量回写。
 */
public class SaleOrderHelper {

    /**
     * 源单数量回写：按"单据ID_分录ID"设置源销售订单明细的批准数量，重算该行数量、金额及组合子行，再重算表头合计、
     * 收款抵扣行后保存（isBatchEdit 时同批量修改的保存：不校验、不自动匹配促销）；找不到的单据、分录不处理
     *
     * @return 保存失败的提示，成功时为空
     */
    public static String batchEditSourceOrder(Map<String, BigDecimal> sourceBillNeedChangeQtyMap, boolean isBatchEdit) {
        // Keys have the form "billId_entryId". Only the bill part is parsed here, duplicate bill
        // ids are dropped, and the full key is matched later.
        Object[] billIds = sourceBillNeedChangeQtyMap.keySet().stream().map(k -> Long.valueOf(k.split("_")[0])).distinct().toArray();
        DynamicObject[] orders = BusinessDataServiceHelper.load(billIds, MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder"));
        // No order found returns the same empty string as a successful save.
        if (orders.length == 0) {
            return "";
        }
        // Money-use rules for all orders are fetched in one call before any change, and each order
        // then takes its own result from the map.
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(orders);
        for (DynamicObject order : orders) {
            SaleOrderAlgorithmForBotp algorithm = new SaleOrderAlgorithmForBotp(order);
            DynamicObjectCollection entryColl = order.getDynamicObjectCollection("itementry");
            for (int i = 0; i < entryColl.size(); i++) {
                // The key is rebuilt from primary key values, so callers must use the same form,
                // for example "1001_2002".
                BigDecimal qty = sourceBillNeedChangeQtyMap.get(order.getPkValue() + "_" + entryColl.get(i).getPkValue());
                // Rows with no entry in the map keep their quantities and amounts unchanged.
                if (qty != null) {
                    entryColl.get(i).set("approveqty", qty);
                    // Order matters: conversion, then amounts from approveqty, then local amounts
                    // from those amounts, then the combination children.
                    algorithm.calQtysByApproveQty(i);
                    algorithm.calByQty(i);
                    algorithm.calStandardAmount(i);
                    editCombEntry(order, i, algorithm);
                }
            }
            // Totals run once, after every changed row and its children are recalculated.
            algorithm.calTotalFields();
            // setRecEntry recomputes the receivable amount from the rows' new taxamount and caps
            // the receipt amounts to it.
            setRecEntry(order, SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(resultMap, order));
        }
        OperateOption option = OperateOption.create();
        if (isBatchEdit) {
            // Without isBatchEdit, the save runs with its default validation and automatic
            // promotion matching.
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("ignoreautopromotion", "true");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", orders, option);
        // One save for all orders; on failure the whole result's error text is returned.
        return result.isSuccess() ? "" : OperationResultUtil.getErrorInfoMsg(result);
    }

    /**
     * 行关闭：释放所给明细行的返利金额分摊的占用，见 updateAccountByClose
     */
    public static OperationResult releaseRebateAccountByEntryClose(DynamicObject[] orders, List<Long> entryIdList, OperateOption option) {
        return updateAccountByClose(orders, entryIdList, true, option, "entryclose");
    }

    /**
     * 行反关闭：重新占用所给明细行的返利金额分摊，见 updateAccountByClose
     */
    public static OperationResult releaseRebateAccountByEntryUnClose(DynamicObject[] orders, List<Long> entryIdList, OperateOption option) {
        return updateAccountByClose(orders, entryIdList, false, option, "entryunclose");
    }

    /**
     * 整单关闭：释放订单仍占用的金额，见 updateAccountByClose
     */
    public static OperationResult releaseRebateAccountBySaleOrderClose(DynamicObject[] orders, OperateOption option) {
        return updateAccountByClose(orders, null, true, option, "close");
    }

    /**
     * 整单反关闭：重新占用订单的金额，见 updateAccountByClose
     */
    public static OperationResult releaseRebateAccountBySaleOrderUnClose(DynamicObject[] orders, OperateOption option) {
        return updateAccountByClose(orders, null, false, option, "unclose");
    }

    /**
     * 关闭/反关闭的资金池变更（使用返利金额时）：余额模式下订单ID记入选项 orderSrcIdSet，由插件事务结束时过账（balanceUpdate），
     * 否则按 getCloseAccountRecords 过账，不能过账的订单各记一条错误。行操作时把其余订单的所给明细行（含组合子行，
     * 平台只设所选行）的行关闭状态设为 B / A
     *
     * @param entryIdList 明细行ID，整单操作时 null
     */
    private static OperationResult updateAccountByClose(DynamicObject[] orders, List<Long> entryIdList, boolean isClose, OperateOption option, String operation) {
        Map<Long, String> errorMap = new HashMap<>();
        // In balance mode nothing is posted here; the order ids are stored in the option as a JSON
        // set. errorMap stays empty, so every order goes on to the row-status step.
        if (SysParamsUtil.isUseRebateAmount() && SysParamsUtil.isEnableBalModel()) {
            option.setVariableValue("orderSrcIdSet", SerializationUtils.toJsonString(Arrays.stream(orders).map(DynamicObject::getPkValue).collect(Collectors.toSet())));
        } else if (SysParamsUtil.isUseRebateAmount()) {
            List<AccountRecord> recordList = new ArrayList<>();
            for (DynamicObject order : orders) {
                recordList.addAll(getCloseAccountRecords(order, entryIdList, isClose));
            }
            errorMap = RebateAccountServiceHelper.updateAccount(recordList, operation);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject order : orders) {
            String error = errorMap.get(DynamicObjectUtils.getPkValue(order));
            if (error != null) {
                addErrorInfo(result, order, error);
            } else if (entryIdList != null) {
                for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
                    if (entryIdList.contains(DynamicObjectUtils.getPkValue(entry))) {
                        // "B" is the value getCloseAccountRecords later reads as a closed row when
                        // it computes a whole-order unclose.
                        entry.set("rowclosestatus", isClose ? "B" : "A");
                    }
                }
            }
        }
        return result;
    }

    /**
     * 关闭/反关闭的资金池变更记录。整单关闭：释放订单仍占用的金额（按日志）；整单反关闭：重新占用有账户类型的收款抵扣行的本次使用金额
     * 与自动使用返利金额，分摊冲抵行（isshareoffset）减去已行关闭明细的分摊；行关闭/反关闭：所给明细行的返利金额（recdiscount）
     * 之和按分摊冲抵行的金额比例分到各行（两位小数），释放/占用
     *
     * @param entryIdList 明细行ID，整单时 null
     */
    public static List<AccountRecord> getCloseAccountRecords(DynamicObject order, List<Long> entryIdList, boolean isClose) {
        // A whole-order close does not recompute from rows. It negates the amounts the logs show
        // as still held, so getOccupyRecords emits releases for exactly those.
        if (entryIdList == null && isClose) {
            Map<Long, BigDecimal> occupiedMap = RebateServiceHelper.getOccupiedAmountMap(order.getDynamicObjectType().getName(), DynamicObjectUtils.getPkValue(order));
            occupiedMap.replaceAll((accountId, amount) -> amount.negate());
            return RebateAccountServiceHelper.getOccupyRecords(order, occupiedMap);
        }
        // For a whole-order unclose, rows already closed ("B") are summed so their share is not
        // occupied again; for row operations, the given rows are summed.
        BigDecimal rowRecDiscount = order.getDynamicObjectCollection("itementry").stream()
                .filter(r -> entryIdList == null ? "B".equals(r.getString("rowclosestatus")) : entryIdList.contains(DynamicObjectUtils.getPkValue(r)))
                .map(r -> r.getBigDecimal("recdiscount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> recEntryList = order.getDynamicObjectCollection("recentryentity");
        // The denominator is the same total of usedamount plus autouserebateamount over share rows
        // that calRecDiscount spread over the item rows.
        BigDecimal sumShareAmount = recEntryList.stream().filter(r -> r.getBoolean("isshareoffset"))
                .map(r -> r.getBigDecimal("usedamount").add(r.getBigDecimal("autouserebateamount"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<AccountRecord> recordList = new ArrayList<>();
        for (DynamicObject recEntry : recEntryList) {
            BigDecimal amount = recEntry.getBigDecimal("usedamount").add(recEntry.getBigDecimal("autouserebateamount"));
            // Rows without an account type, or whose amount is not positive, produce no record.
            if (DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") == 0 || amount.signum() <= 0) {
                continue;
            }
            // Example: closed rows' recdiscount 30 and share rows holding 60 and 40 give shares 30
            // × 60 / 100 = 18.00 and 12.00; a row not marked isshareoffset gets share 0.
            BigDecimal share = recEntry.getBoolean("isshareoffset") ? rowRecDiscount.multiply(amount).divide(sumShareAmount, 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
            // A whole-order unclose occupies the row's amount minus its share (60 − 18 = 42); a
            // row operation releases or occupies only the share (18).
            amount = entryIdList == null ? amount.subtract(share) : share;
            // A zero or negative result produces no record.
            if (amount.signum() > 0) {
                recordList.add(newAccountRecord(order, recEntry, amount, isClose));
            }
        }
        return recordList;
    }

    /**
     * 收款抵扣：分摊冲抵的收款行（isshareoffset）本次使用金额与自动使用返利金额之和，按无组合父行的明细的价税合计比例
     * 分摊为明细的返利金额（recdiscount），保留两位小数，最后一行取余数
     */
    public static void calRecDiscount(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            BigDecimal sumRecDiscount = order.getDynamicObjectCollection("recentryentity").stream().filter(r -> r.getBoolean("isshareoffset"))
                    .map(r -> r.getBigDecimal("usedamount").add(r.getBigDecimal("autouserebateamount"))).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Only rows without a combination parent get a share, and child rows keep whatever
            // recdiscount they had.
            List<DynamicObject> entryList = order.getDynamicObjectCollection("itementry").stream()
                    .filter(r -> r.getLong("combineparentid") == 0).collect(Collectors.toList());
            BigDecimal sumTaxAmount = entryList.stream().map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal restAmount = sumRecDiscount;
            for (int i = 0; i < entryList.size(); i++) {
                BigDecimal recDiscount = restAmount;
                if (i < entryList.size() - 1) {
                    // Example: total 10 and taxamounts 30, 30, 40 give 3.00, 3.00 and, as the
                    // remainder, 4.00. When taxamounts sum to zero, earlier rows get 0 and the
                    // last row takes the whole total.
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
     * 记在订单结算组织、订货渠道、结算币种下该类型的账户；日志中仍有占用的订单（退回保存后再次提交）各账户只占用
     * 本次使用与已占用之差；不能过账的订单整单不过账，各记一条错误
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orders, boolean isRelease) {
        List<AccountRecord> recordList = new ArrayList<>();
        Map<String, DynamicObject> accountMap = new HashMap<>();
        for (DynamicObject order : orders) {
            List<AccountRecord> orderRecordList = new ArrayList<>();
            for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
                BigDecimal amount = recEntry.getBigDecimal("usedamount").add(recEntry.getBigDecimal("autouserebateamount"));
                if (DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") == 0 || amount.signum() <= 0) {
                    continue;
                }
                // The isRelease flag picks occupy or release before the logs are checked.
                orderRecordList.add(newAccountRecord(order, recEntry, amount, isRelease));
            }
            Map<Long, BigDecimal> amountMap = RebateServiceHelper.getOccupiedAmountMap(order.getDynamicObjectType().getName(), DynamicObjectUtils.getPkValue(order));
            // Releases and first submits (no held amounts in the logs) post each receipt row as
            // built.
            if (isRelease || amountMap.isEmpty()) {
                recordList.addAll(orderRecordList);
                continue;
            }
            // On a repeat submit the net per account starts at minus the held amount. Example:
            // held 100 and new 70 give -30, a release of 30; new 130 gives an occupy of 30.
            amountMap.replaceAll((accountId, amount) -> amount.negate());
            for (AccountRecord record : orderRecordList) {
                DynamicObject account = RebateAccountServiceHelper.getAccount(accountMap, record);
                // A record whose account does not exist is passed on unchanged, so updateAccount
                // reports the missing account for this order.
                if (account == null) {
                    recordList.add(record);
                } else {
                    // Several receipt rows on one account are added into a single net figure.
                    amountMap.merge(DynamicObjectUtils.getPkValue(account), record.getAmount(), BigDecimal::add);
                }
            }
            // An account held before but absent from the new rows keeps its negative net and is
            // released in full.
            recordList.addAll(RebateAccountServiceHelper.getOccupyRecords(order, amountMap));
        }
        // All orders are posted in one call, with logs tagged "submit".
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
                addErrorInfo(result, order, ResManager.loadKDString("资金池占用金额不为0。", "SaleOrderHelper_1", "occ-ocbsoc-opplugin", new Object[0]));
            }
        }
        return result;
    }

    /**
     * 按预付款校验结果写订单的付款状态（paystatus）与资金更新时点（updatemoneytime，结果控制时点的值）；
     * 也写入已保存的订单（失败的订单及不保存单据的变更单业务校验也记下付款状态），与 isAutoSave 无关
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> orderList, List<OrderRecCheckResult> checkResultList, boolean isAutoSave) {
        List<DynamicObject> orders = new ArrayList<>(orderList);
        DynamicObject[] storedOrders = new DynamicObject[0];
        if (!orderList.isEmpty()) {
            // Loads the stored copies by id, so both the passed objects and the stored copies get
            // the status, but only the stored copies are saved here.
            storedOrders = BusinessDataServiceHelper.load(orderList.stream().map(DynamicObject::getPkValue).toArray(), orderList.get(0).getDynamicObjectType());
            orders.addAll(Arrays.asList(storedOrders));
        }
        for (DynamicObject order : orders) {
            for (OrderRecCheckResult checkResult : checkResultList) {
                // The first check result whose order id matches is applied; orders without a
                // result are left unchanged.
                if (checkResult.getOrderId() == DynamicObjectUtils.getPkValue(order)) {
                    order.set("paystatus", checkResult.getRecCheckStatus().name());
                    order.set("updatemoneytime", checkResult.getControlTime().getValue());
                    break;
                }
            }
        }
        // The passed-in orders are updated only in memory.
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
        // The reduction starts from billrebateamount and subtracts each rebate row's usedamount.
        // Example: 100 − 30 leaves 70 to place automatically.
        BigDecimal restAmount = rebateList.stream().map(r -> r.getBigDecimal("usedamount")).reduce(order.getBigDecimal("billrebateamount"), BigDecimal::subtract);
        for (DynamicObject recEntry : rebateList) {
            BigDecimal autoAmount = BigDecimal.ZERO;
            // Rows not marked sharepercent, and rows reached after the rest is used up, get zero,
            // which overwrites any earlier value.
            if (recEntry.getBoolean("sharepercent") && restAmount.signum() > 0) {
                BigDecimal available = ReturnOrderHandler.queryAvailableBalance(DynamicObjectUtils.getPkValue(order, "settleorgid")
                        + "_" + DynamicObjectUtils.getPkValue(order, "orderchannelid") + "_" + DynamicObjectUtils.getPkValue(recEntry, "accounttypeid")
                        + "_" + DynamicObjectUtils.getPkValue(order, "settlecurrencyid"));
                // Example: available 50, row usedamount 20 and rest 70 give min(max(30, 0), 70) =
                // 30, leaving 40 for the next row; a missing account gives 0.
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
            // Combination child rows are skipped because their amounts are already included in the
            // parent row.
            if (entry.getLong("combineparentid") == 0) {
                sumReceivableAmount = sumReceivableAmount.add(entry.getBigDecimal("taxamount"));
            }
        }
        BigDecimal sumUsedAmount = BigDecimal.ZERO;
        for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
            // Every receipt row counts here, whatever its receipt type.
            sumUsedAmount = sumUsedAmount.add(recEntry.getBigDecimal("usedamount")).add(recEntry.getBigDecimal("autouserebateamount"));
        }
        order.set("sumreceivableamount", sumReceivableAmount);
        // The result is not floored, so it goes negative when receipts exceed the receivable
        // amount.
        order.set("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
    }

    /**
     * 组合行改数量后，其子行（combineparentid 为组合行ID）的批准数量按子行与组合行的要货数量之比随之变化（取整），
     * 并重算子行的数量与金额
     */
    public static void editCombEntry(DynamicObject order, int rowIndex, SaleOrderAlgorithmForBotp algorithm) {
        DynamicObjectCollection entryColl = order.getDynamicObjectCollection("itementry");
        DynamicObject parent = entryColl.get(rowIndex);
        long parentId = DynamicObjectUtils.getPkValue(parent);
        // A parent with id 0 matches no children, so the loop does not run.
        for (int i = 0; parentId != 0 && i < entryColl.size(); i++) {
            DynamicObject entry = entryColl.get(i);
            if (entry.getLong("combineparentid") == parentId) {
                // Example: parent approveqty 3, parent reqqty 2 and child reqqty 4 give 3 × 4 / 2
                // = 6, rounded to a whole number. The parent's reqqty must be nonzero, because
                // BigDecimal division by zero throws ArithmeticException.
                entry.set("approveqty", parent.getBigDecimal("approveqty").multiply(entry.getBigDecimal("reqqty"))
                        .divide(parent.getBigDecimal("reqqty"), 0, RoundingMode.HALF_UP));
                // The child's own rows are recalculated here, but its own children, if any, are
                // not visited.
                algorithm.calQtysByApproveQty(i);
                algorithm.calByQty(i);
                algorithm.calStandardAmount(i);
            }
        }
    }

    /**
     * 按新金额重排收款抵扣行：按明细重算应收金额，再按行顺序把各行本次使用金额、自动使用返利金额限制在剩余应收金额内；
     * 规则账户类型的行还限制在规则可用额内（不可使用为0；部分可使用时应收金额低于规则金额为0，否则为应收金额×比例%；
     * 不限制或无规则时不限）；最后重算未收金额
     */
    public static void setRecEntry(DynamicObject order, OcdbdMoneyRuleResult ruleResult) {
        // The receivable amount is recomputed from the current rows before any cap is applied.
        calcualteSumUnRecAmount(order);
        BigDecimal restAmount = order.getBigDecimal("sumreceivableamount");
        BigDecimal ruleAmount = null;
        // A rule value of "0" allows nothing on the rule's account type.
        if (ruleResult != null && "0".equals(ruleResult.getEnable())) {
            ruleAmount = BigDecimal.ZERO;
        } else if (ruleResult != null && "1".equals(ruleResult.getEnable())) {
            // Example: receivable 1000, rule amount 500, rate 30 allow 300.00; a receivable of
            // 400, which is below 500, allows 0.
            ruleAmount = restAmount.compareTo(ruleResult.getAmount()) < 0 ? BigDecimal.ZERO
                    : restAmount.multiply(ruleResult.getAmountRate()).divide(BigDecimalConstants.ONEHUNDRED, 2, RoundingMode.HALF_UP);
        }
        for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
            // ruleAmount is set only when ruleResult exists, so the short-circuit keeps ruleResult
            // non-null at this point.
            boolean isRuleEntry = ruleAmount != null && DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") == ruleResult.getAccountTypeId();
            for (String key : new String[]{"usedamount", "autouserebateamount"}) {
                // Earlier rows take priority. Example: receivable 100 and a first row with used 80
                // and auto 30 keep 80 and 20, and every later row gets 0.
                BigDecimal amount = recEntry.getBigDecimal(key).min(restAmount);
                if (isRuleEntry) {
                    amount = amount.min(ruleAmount);
                    // One rule allowance is consumed across all rule rows and both fields.
                    ruleAmount = ruleAmount.subtract(amount);
                }
                recEntry.set(key, amount);
                restAmount = restAmount.subtract(amount);
            }
        }
        // Runs again so that sumunrecamount reflects the capped amounts.
        calcualteSumUnRecAmount(order);
    }

    /**
     * 订单结算组织、订货渠道、结算币种下收款行账户类型的账户的占用（isRelease 时占用释放）记录
     */
    private static AccountRecord newAccountRecord(DynamicObject order, DynamicObject recEntry, BigDecimal amount, boolean isRelease) {
        AccountRecord record = new AccountRecord();
        record.setSettleOrgId(DynamicObjectUtils.getPkValue(order, "settleorgid"));
        record.setChannelId(DynamicObjectUtils.getPkValue(order, "orderchannelid"));
        record.setAccountTypeId(DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"));
        record.setCurrencyId(DynamicObjectUtils.getPkValue(order, "settlecurrencyid"));
        record.setAmount(amount);
        record.setBillEntity(order.getDynamicObjectType().getName());
        record.setBillId(DynamicObjectUtils.getPkValue(order));
        record.setEntryId(DynamicObjectUtils.getPkValue(recEntry));
        // The channel comes from orderchannelid, while ReturnOrderHandler's records use
        // balancechannelid.
        record.setUpdateType(isRelease ? AccountUpdateTypeEnum.occupyAmountRelease : AccountUpdateTypeEnum.occupyAmount);
        return record;
    }

    private static void addErrorInfo(OperationResult result, DynamicObject order, String message) {
        // Errors are keyed to the order's id and shown as "billno:message".
        OperateErrorInfo errorInfo = new OperateErrorInfo("saleorder_rebateaccount", ErrorLevel.Error, order.getPkValue());
        errorInfo.setMessage(String.join(":", order.getString("billno"), message));
        result.addErrorInfo(errorInfo);
    }
}
