/*
 * Validates sale orders for the save, submit and "bizvalid" operations. Save and submit run the
 * parent's checks and then billCommonCheck on each entity. billCommonCheck requires at least one
 * item entry, and for each account type a non-negative sum of used amounts on type "1" receipt
 * lines. "bizvalid" checks the prepayment balance: it skips orders whose validstatus is "B", asks
 * the rebate helper for per-order results, saves the pay status, then adds fatal errors per order
 * by a decision table.
 */
package kd.occ.ocbsoc.opplugin.saleorder.validator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

public class XSaleOrderOpValidator extends SaleOrderOpValidator {


    @Override
    public void save(ExtendedDataEntity[] datas) {
        super.save(datas);
        CheckResult result = null;
        for (ExtendedDataEntity data : datas) {
            // billCommonCheck stops at its first failure, so each entity receives at most one
            // message from it.
            result = this.billCommonCheck(data.getDataEntity());
            if (!result.isSuccess()) {
                addErrorMessage(data, result.getMsg());
            }
        }
    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        super.submit(datas);
        CheckResult result = null;
        for (ExtendedDataEntity data : datas) {
            result = this.billCommonCheck(data.getDataEntity());
            if (!result.isSuccess()) {
                addErrorMessage(data, result.getMsg());
            }
        }
    }

    @Override
    public void otherOP(String opKey,ExtendedDataEntity[] datas){
        // Operation keys other than "bizvalid" add no checks here, and the parent's otherOP is not
        // called.
        if("bizvalid".equals(opKey)) {
            verifySaleOrderRebateAccountAmount(datas);
        }
    }

    /**
     * 验证订单预付款额度
     * @param datas
     */
    private void verifySaleOrderRebateAccountAmount(ExtendedDataEntity[] datas){
        if(datas == null || datas.length == 0){
            return;
        }

        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        // Orders with validstatus "B" are excluded from both the balance check and the pay-status
        // save.
        billDynObjList= billDynObjList.stream().filter(o->{
            return !"B".equals(o.getString("validstatus"));
        }).collect(Collectors.toList());
        if(CommonUtils.isNull(billDynObjList)){
            return;
        }
        // 校验订单返利账户余额
        List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifyRebateAccountAmountByBizValid(billDynObjList);


        // Pay status is saved before any error is added, so orders flagged below have their status
        // saved as well.
        SaleOrderHelper.saveSaleOrderPaystatus(billDynObjList,checkResultList,false);

        // 余额不足提示信息
        String message = ResManager.loadKDString("预付款余额不足，不允许交易", "XSaleOrderOpValidator_2", "occ-ocbsoc-opplugin", new Object[0]);
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            long orderId = billDynObj.getLong("id");
            // Looks up the check result by order id. The break statements below end the search
            // after the first matching result, whatever the outcome.
            for (OrderRecCheckResult orderRecCheckResult : checkResultList) {
                if (orderId == orderRecCheckResult.getOrderId()) {
                    DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
                    // Payment lines are the receipt entries whose offset type is "2". An order
                    // with none gets no error.
                    List<DynamicObject> paymentRecList = recEntryColl.stream().filter(obj ->
                            "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))).collect(Collectors.toList());
                    if (CommonUtils.isNull(paymentRecList)) { // 没有款项分录
                        break;
                    }
                    // Sums the previously occupied amounts across all payment lines to decide
                    // which branch of the check applies.
                    BigDecimal oldUsedAmount = paymentRecList.stream().map(obj ->
                            obj.getBigDecimal("oldusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // 本次占用金额小于0时不校验
                    if (orderRecCheckResult.getUsedAmount().compareTo(BigDecimal.ZERO) < 0) {
                        break;
                    }
                    // 已有原占用金额
                    if (oldUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
                        // 若未通过 需要报错
                        if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
                            addFatalErrorMessage(data, message);
                        }
                    } else {
                        // Without a prior occupation, the order fails only when the status is not
                        // PAYMENT, the control time is not NO_CONTROL and the control type is
                        // CANCEL. For example, a warning-type control with insufficient balance
                        // passes.
                        if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
                            // 无控制时间 则不校验
                            if (!ControlTimeEnum.NO_CONTROL.equals(orderRecCheckResult.getControlTime())) {
                                // 结果为取消 则报错 处理结果为报警无需校验
                                if (ControlTypeEnum.CANCEL.equals(orderRecCheckResult.getControlType())) {
                                    addFatalErrorMessage(data, message);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

    }

    /**
     * Runs the item-entry check first and returns its failure directly. Otherwise it checks
     * receipt deductions per account type and returns the first negative group found.
     */
    private CheckResult billCommonCheck(DynamicObject billDynObj) {
        // 校验分录数据
        CheckResult result = checkEntryData(billDynObj);
        if (!result.isSuccess()) {
            return result;
        }

        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        if (!CollectionUtils.isEmpty(recEntryColl)) {
            // Only lines with an offset of type "1" and an account type are counted, grouped by
            // the account type object. Example: lines for one account with usedamount 50 and -80
            // sum to -30, which fails and names that account.
            Map<DynamicObject, List<DynamicObject>> accountTypeRecEntryMap = recEntryColl.stream()
                    .filter(m -> m.getDynamicObject("receiptoffsetid") != null && m.getDynamicObject("receiptoffsetid").get("type") != null && m.getDynamicObject("accounttypeid") != null && "1".equals(m.getDynamicObject("receiptoffsetid").get("type")))
                    .collect(Collectors.groupingBy(dy -> dy.getDynamicObject("accounttypeid")));
            for (Map.Entry<DynamicObject, List<DynamicObject>> accountTypeRecEntry : accountTypeRecEntryMap.entrySet()) {
                BigDecimal sumRebateUsedAmount = accountTypeRecEntry.getValue().stream().map(m -> m.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (sumRebateUsedAmount.compareTo(BigDecimal.ZERO) < 0) {
                    return CheckResult.returnFalse(ResManager.loadKDString("激励收款抵扣%1$s，本次抵扣金额之和不能小于0", "XSaleOrderOpValidator_0", "occ-ocbsoc-opplugin", new Object[0]), new Object[] { accountTypeRecEntry.getKey().getLocaleString("name") });
                }
            }
        }
        return CheckResult.returnTrue();
    }

    /**
     * 校验行明细是否有数据
     *
     * @param billDynObj
     * @return
     */
    private CheckResult checkEntryData(DynamicObject billDynObj) {
        // A null or empty item entry collection fails the order. Any non-empty collection passes.
        DynamicObjectCollection entrys = billDynObj.getDynamicObjectCollection("itementry");
        if (CommonUtils.isNull(entrys)) {
            return CheckResult.returnFalse(ResManager.loadKDString("至少要有一条商品明细分录。", "XSaleOrderOpValidator_1", "occ-ocbsoc-opplugin", new Object[0]));
        }
        return CheckResult.returnTrue();
    }
}
