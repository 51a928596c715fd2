/*
 * Validates sales orders, both the normal entity and the change form ocbsoc_xsaleorder, for the
 * delete, save, submit and audit operations. It reports each problem as a warning, an error or a
 * fatal error on the bill concerned. Save and submit first run the shared line and receipt-row
 * checks in billCommonCheck. They then pass the bills through the operate-time window filter and
 * the low-price filter; each filter returns the bills still allowed, and retainAll intersects
 * these lists so a bill must pass every step. Submit goes on to the stock check and the
 * advance-payment balance check, audit runs only the balance check, and save may persist the
 * passing bills itself. Option variables such as importtype, bizchange and ignorereccheck switch
 * single steps off.
 */
package kd.occ.ocbsoc.opplugin.saleorder.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * 销售中心-销售订单-公共校验器
 */
public class SaleOrderOpValidator extends BatchFastValidator {

    /**
     * Only verifyItemEntry writes to this logger, recording the bill number and line seq when a
     * line has quantity and price but a zero tax amount.
     */
    private static Log log = LogFactory.getLog(SaleOrderBusinessHelper.class);

    /**
     * Warns, but never blocks, when any order to delete still has a non-zero fund-pool occupation.
     * An empty batch returns before the helper is called.
     */
    public void delete(ExtendedDataEntity[] datas) {
        List<DynamicObject> orderDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        if (orderDynObjList.isEmpty()) {
            return;
        }

        // 获取订单关联的资金池占用结果，存在不为0的则提示确认
        OperationResult operationResult = SaleOrderHelper.getSaleOrderAccountOccupyResult(orderDynObjList);
        // Each error or validate info in the helper's result carries the primary key of a bill
        // with non-zero occupation. These ids drive both the warning text and the option variable
        // set below.
        List<Long> failBillIdList = operationResult.getAllErrorOrValidateInfo().stream().map(obj -> Convert.toLong(obj.getPkValue())).collect(Collectors.toList());
        List<String> billNoList = new ArrayList<>(failBillIdList.size());
        // The warning is attached to one entity only. It starts as the first entity and ends as
        // the last failing bill in input order, while the text lists every failing bill number
        // joined by commas.
        ExtendedDataEntity failData = datas[0];
        for (ExtendedDataEntity data : datas) {
            DynamicObject orderDynObj = data.getDataEntity();
            if (failBillIdList.contains(orderDynObj.getLong("id"))) {
                billNoList.add(orderDynObj.getString("billno"));
                failData = data;
            }
        }
        if (!billNoList.isEmpty()) {
            // The failing ids are also kept as a JSON string in the option variable
            // faileBillIdList, alongside the warning.
            getOption().setVariableValue("faileBillIdList", SerializationUtils.toJsonString(failBillIdList));
            addWarningMessage(failData, MessageFormat.format(ResManager.loadKDString("要货订单编号：{0}关联的资金池更新不等于0，请确认资金池已手工调整正确？如果确认则删除！", "SaleOrderOpValidator_14", "occ-ocbsoc-opplugin", new Object[0]), String.join(",", billNoList)));
        }
    }

    /**
     * Runs the common checks, then the time-window and low-price filters, and may save the bills
     * that passed everything straight away.
     */
    public void save(ExtendedDataEntity[] datas) {
        CheckResult result = null;
        List<ExtendedDataEntity> saveList = new ArrayList<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            // The common check is skipped only when both notShowSaveMessage and
            // ignoreautopromotion are set. A skipped bill is never put into saveList, so it cannot
            // be auto-saved below.
            if (!getOption().containsVariable("notShowSaveMessage") || !getOption().containsVariable("ignoreautopromotion")) {
                result = billCommonCheck(data.getDataEntity());
                if (!result.isSuccess()) {
                    addErrorMessage(data, result.getMsg());
                } else {
                    saveList.add(data);
                }
            }
            // The import control check runs for every bill whatever the common check found; it
            // returns at once unless importtype is set.
            verifySaleControlItemIdByImport(data);
        }
        // Any error already held in the validate context stops save here, before the time-window
        // and low-price checks run.
        ValidateResultCollection vColl = getValidateContext().getValidateResults();
        if (vColl != null && vColl.errorSize() > 0) {
            return;
        }
        // 校验参数设置的操作时间
        List<ExtendedDataEntity> billList = verifyOperateByParamTimeEntity(datas, "save");

        // 低价拦截
        List<ExtendedDataEntity> dataEntityList = verifyTaxPrice(billList);
        // retainAll keeps only bills that passed the common check, the time window and the
        // low-price filter. A bill warned about a low price is missing from dataEntityList too, so
        // it is not auto-saved.
        saveList.retainAll(dataEntityList);
        if (CommonUtils.isNull(saveList)) {
            return;
        }
        // 满足条件时直接保存校验通过的单据
        boolean isForceUuid = getOption().containsVariable("forceuuid");
        // The line test is taken from the first item line of the first remaining bill and applied
        // to the whole batch. A line counts when it has no source bill (srcbillid 0) or its source
        // is an advance order.
        DynamicObject entryDynObj = saveList.get(0).getDataEntity().getDynamicObjectCollection("itementry").get(0);
        boolean isCheck = (entryDynObj.getLong("srcbillid") == 0) || "ocbsoc_advanceorder".equals(DynamicObjectUtils.getStrPkValue(entryDynObj, "srcbillentity"));
        boolean ignoreRecCheck = getOption().containsVariable("ignorereccheck");
        // autosaveorderpaystatus defaults to true when the option lacks it. Any value other than a
        // case-insensitive "true" turns the direct save off.
        String autoSaveStr = getOption().getVariableValue("autosaveorderpaystatus", Boolean.TRUE.toString());
        // Direct save needs all of the following: no forceuuid, the line test above, no
        // ignorereccheck, auto save on, and neither a business change nor an import.
        if (!isForceUuid && isCheck && !ignoreRecCheck && Boolean.parseBoolean(autoSaveStr)
                && !getOption().containsVariable("bizchange")
                && !getOption().containsVariable("importtype")) {
            List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(saveList.toArray(new ExtendedDataEntity[saveList.size()]));
            // Bills are persisted here with SaveServiceHelper while validation is still running.
            SaveServiceHelper.save(billDynObjList.toArray(new DynamicObject[billDynObjList.size()]));
        }
    }

    @Override
    public void audit(ExtendedDataEntity[] datas) {
        List<ExtendedDataEntity> auditList = new ArrayList<>(datas.length);
        // Maps a bill type id to a setting string. Only the third underscore-separated part is
        // read below, as a control-time value compared with ControlTimeEnum.AUDIT.
        Map<Long, String> moneyUseSetDataMap = RebateServiceHelper.getMoneyUseSettingDataMap("ocbsoc_saleorder");
        for (ExtendedDataEntity data : datas) {
            DynamicObject orderDynObj = data.getDataEntity();
            StringBuilder msgStrBuff = verifySubQty(orderDynObj);
            if (msgStrBuff.length() > 0) {
                addErrorMessage(data, msgStrBuff.toString());
            } else {
                long billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "billtypeid");
                // A change order is recognised by the entity type of the first data entity, and
                // that flag is then used for every bill in the batch.
                boolean isChangeBill = "ocbsoc_xsaleorder".equals(datas[0].getDataEntity().getDynamicObjectType().getName());
                BigDecimal oldUsedAmount = BigDecimal.ZERO;
                if (isChangeBill) {
                    // For a change order the setting is looked up with srcbilltypeid instead of
                    // billtypeid.
                    billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "srcbilltypeid");
                    DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                    // oldUsedAmount sums oldusedamount over receipt rows whose offset type is "2";
                    // for example, rows of 300 and 200 give 500.
                    List<DynamicObject> paymentRecList = recEntryColl.stream()
                            .filter(obj -> "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                            .collect(Collectors.toList());
                    if (!CommonUtils.isNull(paymentRecList)) {
                        oldUsedAmount = paymentRecList.stream().map(obj -> obj.getBigDecimal("oldusedamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                }

                String valueStr = moneyUseSetDataMap.get(billTypeId);
                if (StringUtils.isNotEmpty(valueStr)) {
                    // split("_")[2] needs at least three parts in the setting string.
                    String value = valueStr.split("_")[2];
                    // A submitted bill is checked when it already used payment amount before the
                    // change. It is also checked when the setting's control time is audit and
                    // either the bill's updatemoneytime is audit too or the bill is a change
                    // order. A bill whose type has no setting is never checked.
                    if ((oldUsedAmount.compareTo(BigDecimal.ZERO) > 0 || (ControlTimeEnum.AUDIT.getValue().equals(value)
                            && (ControlTimeEnum.AUDIT.getValue().equals(orderDynObj.getString("updatemoneytime")) || isChangeBill)))
                            && StatusEnum.SUBMIT.getValue().equals(DynamicObjectUtils.getString(orderDynObj, "billstatus"))
                    ) {
                        auditList.add(data);
                    }
                }
            }
        }
        // 校验参数设置的操作时间
        List<ExtendedDataEntity> billList = verifyOperateByParamTimeEntity(datas, "audit");
        // Bills outside the allowed operate-time window already got an error and are dropped from
        // the balance check.
        auditList.retainAll(billList);
        // Called with isSubmitVerify false and isAuditVerify true, so only audit-time control
        // rules can block here.
        verifySaleOrderRebateAccountAmount(auditList.toArray(new ExtendedDataEntity[0]), false, true);
    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        // 需要重置交付计划时，先按商品明细重新匹配库存
        if (getOption().containsVariable("resetsubentry")) {
            List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
            for (DynamicObject data : billDynObjList) {
                for (DynamicObject item : data.getDynamicObjectCollection("itementry")) {
                    SaleOrderBusinessHelper.inventoryMatchByEntry(data, item, false);
                }
            }
        }

        CheckResult result = null;
        List<ExtendedDataEntity> submitList = new ArrayList<>(datas.length);
        // Money rule results are fetched once for the whole batch and looked up per receipt row
        // inside verifyMoneyRuleBySaleOrder.
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(DynamicObjectUtils.convertArrays(datas));
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            // For a non-change order, a set billtypedata replaces billtypeid before any check
            // reads the bill type.
            if (!"ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName())) {
                DynamicObject billtypedata = billDynObj.getDynamicObject("billtypedata");
                if (billtypedata != null) {
                    billDynObj.set("billtypeid", billtypedata);
                }
            }

            result = billCommonCheck(billDynObj);
            boolean isFromAdvanceOrder = false;
            // The money-rule check runs even when the common check failed, so both texts can be
            // joined into one error.
            String msg = verifyMoneyRuleBySaleOrder(billDynObj, resultMap);
            // !isNotEmpty(msg) means the money rules found nothing. Only then are delivery-plan
            // quantities checked and the advance-order source looked at. A verifySubQty error does
            // not stop the later steps for this bill.
            if (result.isSuccess() && !StringUtils.isNotEmpty(msg)) {
                DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
                StringBuilder msgStrBuff = verifySubQty(billDynObj);
                if (msgStrBuff.length() > 0) {
                    addErrorMessage(data, msgStrBuff.toString());
                }

                isFromAdvanceOrder = !entryColl.stream().filter(obj -> "ocbsoc_advanceorder".equals(DynamicObjectUtils.getStrPkValue(obj, "srcbillentity")))
                        .collect(Collectors.toList()).isEmpty();// 商品明细行中源单据为预售单的行不为空

            } else {
                // If the common check passed, only the money-rule text is shown; otherwise the
                // common text comes first, with any money-rule text appended.
                addErrorMessage(data, result.isSuccess() ? msg : (result.getMsg() + msg));
            }
            // Unprocessed promotion gifts block a bill when the batch holds more than one bill,
            // the bill has a line sourced from an advance order, or isFromListPage() is true. A
            // single bill submitted from elsewhere may go on.
            boolean isShowPresent = isNonProcessStatus(billDynObj);

            // 存在未处理的促销赠品，且为批量提交、来源预售订单或列表提交时，需逐个提交
            if (((datas.length > 1 || isFromAdvanceOrder) && isShowPresent) ||
                    (isShowPresent && isFromListPage())
            ) {
                addErrorMessage(data, ResManager.loadKDString("需手工选择促销赠品，请逐个提交处理。", "SaleOrderOpValidator_15", "occ-ocbsoc-opplugin", new Object[0]));
            }
            // A bill reaches the later checks only when isVerifyRebateAccountAmount finds no error
            // info held yet and its billstatus is the draft value, "I" or "P".
            if (isVerifyRebateAccountAmount() && (StatusEnum.DRAFT.getValue().equals(DynamicObjectUtils.getString(billDynObj, "billstatus"))
                    || "I".equals(DynamicObjectUtils.getString(billDynObj, "billstatus"))
                    || "P".equals(DynamicObjectUtils.getString(billDynObj, "billstatus")))) {
                // 暂存更新为不控制
                billDynObj.set("updatemoneytime", ControlTimeEnum.NO_CONTROL.getValue());
                submitList.add(data);
            }
        }
        // 校验参数设置的操作时间
        List<ExtendedDataEntity> billList = verifyOperateByParamTimeEntity(datas, "submit");
        // 低价拦截
        List<ExtendedDataEntity> dataEntityList = verifyTaxPrice(billList);
        // submitList is cut down to the bills that also passed the time window and the low-price
        // filter.
        submitList.retainAll(dataEntityList);

        // This array is narrowed once more by the stock check, which drops bills with a blocking
        // shortage, before the balance check sees it.
        ExtendedDataEntity[] submitDatas = submitList.toArray(new ExtendedDataEntity[0]);

        // 资源组织库存校验
        submitDatas = verifyInventoryEnough(submitDatas);

        // 校验预付款使用逻辑
        verifySaleOrderRebateAccountAmount(submitDatas, true, false);
    }

    /**
     * Checks advance-payment balances for the given bills and hands their pay status to the
     * helper. On submit or audit it adds a fatal error when a control rule finds too little
     * balance. A null or empty array, a business change or an import returns before anything is
     * read or saved.
     */
    private void verifySaleOrderRebateAccountAmount(ExtendedDataEntity[] datas, boolean isSubmitVerify, boolean isAuditVerify) {
        if (datas == null || datas.length == 0) {
            return;
        }
        //当前是变更，不控制
        if (getOption().containsVariable("bizchange")) {
            return;
        }
        //当前是导入，不控制
        if (getOption().containsVariable("importtype")) {
            return;
        }
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        // With neither flag set, only draft bills are checked and saved; submit and audit keep
        // every bill they are given.
        if (!isSubmitVerify && !isAuditVerify) {
            billDynObjList = billDynObjList.stream().filter(obj -> StatusEnum.DRAFT.getValue().equals((obj.getString("billstatus")))).collect(Collectors.toList());
        }
        // On submit, bills not using accountusemodel "B" get their automatic rebate use filled in
        // before the balance check reads them.
        if (isSubmitVerify) {
            for (ExtendedDataEntity data : datas) {
                DynamicObject billDynObj = data.getDataEntity();
                boolean isDefined = "B".equals(DynamicObjectUtils.getString(billDynObj, "accountusemodel"));
                if (!isDefined) {
                    SaleOrderHelper.setAutoUseRebateAmount(billDynObj);
                }
            }
        }
        // Each returned result carries an order id; results are matched to bills by that id below.
        List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifySaleOrderRebateAccountAmount(billDynObjList);
        String autoSaveStr = getOption().getVariableValue("autosaveorderpaystatus", Boolean.TRUE.toString());
        // The pay status is handed to the helper with the check results and the auto-save flag
        // (default true) before any message is added.
        SaleOrderHelper.saveSaleOrderPaystatus(billDynObjList, checkResultList, Boolean.parseBoolean(autoSaveStr));
        if (isSubmitVerify || isAuditVerify) {
            String message = ResManager.loadKDString("预付款余额不足，不允许交易"
                    , "SaleOrderOpValidator_16", "occ-ocbsoc-opplugin", new Object[0]);
            for (ExtendedDataEntity data : datas) {
                DynamicObject billDynObj = data.getDataEntity();
                long orderId = billDynObj.getLong("id");
                boolean isFail = false;
                for (OrderRecCheckResult orderRecCheckResult : checkResultList) {
                    if (orderId == orderRecCheckResult.getOrderId()) {
                        // A bill with no unreceived amount left (sumunrecamount zero or less)
                        // never fails, whatever its check result says.
                        if (billDynObj.getBigDecimal("sumunrecamount").compareTo(BigDecimal.ZERO) > 0) {
                            // Change orders are again recognised from the type of the first
                            // entity.
                            if ("ocbsoc_xsaleorder".equals(datas[0].getDataEntity().getDynamicObjectType().getName())) {
                                DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
                                BigDecimal oldUsedAmount = recEntryColl.stream()
                                        .filter(obj -> "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                                        .map(obj -> obj.getBigDecimal("oldusedamount"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                // When the original order already used payment amount, only the
                                // balance status matters, and only on submit. The rule's control
                                // type and time are not looked at.
                                if (oldUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
                                    // 原单已使用预收金额时，提交仅按余额校验结果判断
                                    if (!RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus()) && isSubmitVerify) {
                                        addFatalErrorMessage(data, message);
                                        isFail = true;
                                    }
                                } else {
                                    // Otherwise a bill fails only when all three hold: the control
                                    // type is CANCEL, the balance status is not PAYMENT, and the
                                    // control time matches the running operation (SUBMIT with
                                    // submit, AUDIT with audit).
                                    if (ControlTypeEnum.CANCEL.equals(orderRecCheckResult.getControlType())
                                            && !RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())
                                            && ((ControlTimeEnum.SUBMIT.equals(orderRecCheckResult.getControlTime()) && isSubmitVerify)
                                            || (ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getControlTime()) && isAuditVerify))
                                    ) {
                                        addFatalErrorMessage(data, message);
                                        isFail = true;
                                    }
                                }
                            } else {
                                // Normal orders use the same three-part rule as change orders
                                // without earlier payment use.
                                if (ControlTypeEnum.CANCEL.equals(orderRecCheckResult.getControlType())
                                        && !RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())
                                        && ((ControlTimeEnum.SUBMIT.equals(orderRecCheckResult.getControlTime()) && isSubmitVerify)
                                        || (ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getControlTime()) && isAuditVerify))
                                ) {
                                    addFatalErrorMessage(data, message);
                                    isFail = true;
                                }
                            }
                        }
                        // Only the first result with a matching order id is looked at.
                        break;
                    }
                }
                // A bill that fails on submit has autouserebateamount cleared on every receipt row
                // and its unreceived sum recalculated, undoing the automatic rebate set above.
                if (isSubmitVerify && isFail) {
                    DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
                    for (DynamicObject recEntryDynObj : recEntryColl) {
                        recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                    }
                    SaleOrderHelper.calcualteSumUnRecAmount(billDynObj);
                }
            }
        }
    }

    /**
     * 导入校验赠品控货参数
     *
     * @param data
     */
    private void verifySaleControlItemIdByImport(ExtendedDataEntity data) {
        // Runs only for imports. Each entry in the map returned by the helper becomes a separate
        // error on the bill.
        if (!getOption().containsVariable("importtype")) {
            return;
        }
        // 导入校验赠品控货参数
        DynamicObject billDynObj = data.getDataEntity();
        Map<Long, String> itemIdMsgMap = SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder(billDynObj);
        for (Map.Entry<Long, String> entryMap : itemIdMsgMap.entrySet()) {
            addErrorMessage(data, entryMap.getValue());
        }
    }

    /**
     * Checks stock for the given bills and returns those that are not blocked. Change orders,
     * judged by the first entity, and empty input come back unchanged. Two results per line are
     * read: saleable quantity, which can only warn, and on-hand stock, which can warn or block
     * according to the sale organisation's parameter.
     */
    private ExtendedDataEntity[] verifyInventoryEnough(ExtendedDataEntity[] dataEntitys) {
        if (CommonUtils.isNull(dataEntitys) || "ocbsoc_xsaleorder".equals(dataEntitys[0].getDataEntity().getDynamicObjectType().getName())) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> successList = new ArrayList<>(dataEntitys.length);
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(dataEntitys);
        // 资源组织库存充足校验：含商品明细分录
        List<InventoryMatchResultVO> matchInvResultVOList = SaleOrderMatchInventoryHelper.verifyInventoryEnoughByBill(billDynObjList);

        // 客户化参数
        Set<Long> saleOrgIdSet = billDynObjList.stream().map(r -> r.getLong("saleorgid_id")).collect(Collectors.toSet());
        // 某分配组织下允许超可销量提交交易时提示方式的控制类型 ---可销量
        Map<Long, ControlType>
                allotControlTypeMap = CustomerParamsUtil.getAllotControlType(saleOrgIdSet);
        // 某即时库存不足时提交交易（订单）4-实时库存校验（订单） 参数
        Map<Long, InventoryMatchType>
                entityInvControlTypeMap = CustomerParamsUtil.getInventoryMatch(saleOrgIdSet);

        for (ExtendedDataEntity data : dataEntitys) {
            // 基础数据
            DynamicObject billDynObj = data.getDataEntity();
            long saleOrgId = DynamicObjectUtils.getPkValue(billDynObj, "saleorgid");
            InventoryMatchType entityInvControlType = entityInvControlTypeMap.get(saleOrgId);// 某即时库存不足时提交交易（订单）4-实时库存校验（订单） 参数
            ControlType allotControlType = allotControlTypeMap.get(saleOrgId); // 某分配组织下允许超可销量提交交易时提示方式的控制类型 ---可销量

            // 订单商品明细分录ID集合
            DynamicObjectCollection entriesColl = data.getDataEntity().getDynamicObjectCollection("itementry");
            List<Long> entryIdList = entriesColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj)).collect(Collectors.toList());

            List<Long> allotInvNoEnoughEntryIdList = matchInvResultVOList.stream().filter(matchInvResultVo ->
                            entryIdList.contains(Long.parseLong(matchInvResultVo.getCustomerKey()))
                                    && InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVo.getQueryAllotStatus())).
                    map(matchInvResultVo -> Long.parseLong(matchInvResultVo.getCustomerKey()))
                    .collect(Collectors.toList());
            if (!CommonUtils.isNull(allotInvNoEnoughEntryIdList)) {// 存在可销量不足的
                List<String> allotInvNoEnoughSeqList = entriesColl.stream().filter(entryDynObj ->
                                allotInvNoEnoughEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj))).
                        map(entryDynObj -> entryDynObj.getString("seq")).collect(Collectors.toList());
                String allotInvNoEnoughMsg = MessageFormat.format(
                        ResManager.loadKDString("第{0}行商品可销量不足", "SaleOrderOpValidator_17"
                                , "occ-ocbsoc-opplugin", new Object[0]), String.join(",", allotInvNoEnoughSeqList));
                // A saleable-quantity shortage only warns, and only when the organisation's
                // control type is WARNNING; it never removes the bill.
                if (ControlType.WARNNING.equals(allotControlType)) { // 警告
                    addWarningMessage(data, allotInvNoEnoughMsg);
                }
            }

            boolean isFail = false;
            List<Long> entityInvNoEnoughEntryIdList = matchInvResultVOList.stream().filter(matchInvResultVo ->
                            entryIdList.contains(Long.parseLong(matchInvResultVo.getCustomerKey()))
                                    && InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVo.getEntityInvStatus())).
                    map(matchInvResultVo -> Long.parseLong(matchInvResultVo.getCustomerKey()))
                    .collect(Collectors.toList());
            if (!CommonUtils.isNull(entityInvNoEnoughEntryIdList)) {// 存在库存不足的
                List<String> entityInvNoEnoughSeqList = entriesColl.stream().filter(entryDynObj ->
                                entityInvNoEnoughEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj))).
                        map(entryDynObj -> entryDynObj.getString("seq")).collect(Collectors.toList());
                String entityInvNoEnoughMsg = MessageFormat.format(
                        ResManager.loadKDString("第{0}行商品即时库存不足", "SaleOrderOpValidator_18"
                                , "occ-ocbsoc-opplugin", new Object[0]), String.join(",", entityInvNoEnoughSeqList));
                if (InventoryMatchType.ERROR.equals(entityInvControlType)) {// 报错：校验未通过，不允许交易
                    entityInvNoEnoughMsg = MessageFormat.format(
                            ResManager.loadKDString("{0}不允许交易。", "SaleOrderOpValidator_19"
                                    , "occ-ocbsoc-opplugin", new Object[0]), entityInvNoEnoughMsg);
                    // A fatal error also sets isFail, so the bill is left out of the returned
                    // array and the balance check never runs for it.
                    addFatalErrorMessage(data, entityInvNoEnoughMsg);
                    isFail = true;
                } else if (InventoryMatchType.WARNNING.equals(entityInvControlType)) {// 警告：校验未通过，仍允许交易
                    addWarningMessage(data, entityInvNoEnoughMsg);
                }
            }
            if (!isFail) {
                successList.add(data);
            }
        }
        return successList.toArray(new ExtendedDataEntity[successList.size()]);
    }

    /**
     * 商品明细及收款抵扣的通用校验
     *
     * @param billDynObj
     * @return
     */
    private CheckResult billCommonCheck(DynamicObject billDynObj) {
        // Returns at once when there are no item lines. Otherwise it gathers every line and
        // receipt-row message into one text, so all problems are shown together.
        CheckResult result = checkOrderEntryData(billDynObj);
        if (!result.isSuccess()) {
            return result;
        }
        // 收款抵扣中已选择的抵扣账户
        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        // Ids of the deduction accounts chosen on receipt rows. Rows without an account (id 0) are
        // left out, and duplicates are kept.
        List<Long> accountTypeIdList = recEntryColl.stream()
                .filter(obj -> DynamicObjectUtils.getPkValue(obj, "accounttypeid") > 0)
                .map(obj -> DynamicObjectUtils.getPkValue(obj, "accounttypeid"))
                .collect(Collectors.toList());
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
        StringBuilder msgStrBuff = new StringBuilder();
        // The system parameter is read once and shared by all line checks. When it allows a zero
        // order quantity, the zero-quantity checks are skipped.
        boolean isOrderQtyZero = SysParamsUtil.isOrderQtyZero();
        for (DynamicObject entryDynObj : entryColl) {
            msgStrBuff.append(verifyItemEntry(billDynObj, entryDynObj, isOrderQtyZero));
            // Each line also needs its order line type's deduction account among the receipt-row
            // accounts gathered above.
            msgStrBuff.append(verifyOrderLineAccountType(entryDynObj, accountTypeIdList));
        }

        // 支付明细分录校验
        for (DynamicObject recEntryDynObj : recEntryColl) {
            DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            int recSeq = recEntryDynObj.getInt("seq");
            // A receipt row with a non-zero used amount must name an offset type.
            if (receiptOffsetDynObj == null && usedAmount.compareTo(BigDecimal.ZERO) != 0) {
                msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("第{0}行收款抵扣中的收款抵扣类型不能为空。"
                        , "SaleOrderOpValidator_20", "occ-ocbsoc-opplugin", new Object[0]), recSeq));
            }

            // A row with offset type "1" must name a deduction account.
            if ("1".equals(DynamicObjectUtils.getString(receiptOffsetDynObj, "type"))
                    && recEntryDynObj.getDynamicObject("accounttypeid") == null) {
                msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("第{0}行收款抵扣中的抵扣账户不能为空。"
                        , "SaleOrderOpValidator_21", "occ-ocbsoc-opplugin", new Object[0]), recSeq));
            }

            String accountType = DynamicObjectUtils.getString(recEntryDynObj.getDynamicObject("accounttypeid"), "accounttype");
            // For rows whose account type is not "C", isenough must be set whenever billamount is
            // positive.
            if (!"C".equals(accountType)) {// 非信控额度
                BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
                if (billAmount.compareTo(BigDecimal.ZERO) > 0) {
                    if (!recEntryDynObj.getBoolean("isenough")) {
                        msgStrBuff.append(MessageFormat.format(ResManager.loadKDString(
                                "第{0}行收款抵扣中的本单金额超额，请修改订单数量。"
                        , "SaleOrderOpValidator_22", "occ-ocbsoc-opplugin", new Object[0]), recSeq));
                    }
                }
            }
        }

        // 本次使用金额之和不能大于应收金额
        BigDecimal sumAllUsedAmount = recEntryColl.stream().filter(obj -> !"3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Used amounts of all rows except offset type "3" are summed. For example, rows of 600 and
        // 500 against a receivable of 1000 give 1100 and fail.
        if (billDynObj.getBigDecimal("sumreceivableamount").compareTo(sumAllUsedAmount) < 0) {
            msgStrBuff.append(ResManager.loadKDString("本次使用金额之和不能大于应收金额。", "SaleOrderOpValidator_26", "occ-ocbsoc-opplugin", new Object[0]));
        }

        if (msgStrBuff.length() > 0) {
            return CheckResult.returnFalse(msgStrBuff.toString());
        }

        return CheckResult.returnTrue();
    }


    /**
     * 按资金使用规则校验收款抵扣中各账户的本次使用金额，并计算本次使用的政策返利金额
     *
     * @return
     */
    private String verifyMoneyRuleBySaleOrder(DynamicObject billDynObj, Map<String, OcdbdMoneyRuleResult> resultMap) {
        // Returns an empty text without touching the bill when neither rebate use nor the balance
        // model is enabled. Otherwise it writes rule data onto type "1" receipt rows and checks
        // used amounts against the money-use rules. On drafts it also stores the computed policy
        // rebate amount in billrebateamount.
        StringBuilder msgStrBuff = new StringBuilder();
        boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
        boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
        if (!isUseRebateAmount && !isEnableBalModel) {
            return msgStrBuff.toString();
        }
        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        BigDecimal sumReceivableAmount = billDynObj.getBigDecimal("sumreceivableamount");//应收总额
        BigDecimal sumUnPaymentUsedAmount = BigDecimal.ZERO;
        // Payment-type (type 2) rows are left out, so the minimum-amount rule in verifyRuleResult
        // looks only at non-deposit use.
        for (DynamicObject recEntryObj : recEntryColl) {
            BigDecimal usedAmount = recEntryObj.getBigDecimal("usedamount");
            if (!"2".equals(DynamicObjectUtils.getString(recEntryObj.getDynamicObject("receiptoffsetid"), "type"))) {
                sumUnPaymentUsedAmount = sumUnPaymentUsedAmount.add(usedAmount);//不含定金的使用金额总和
            }
        }
        String sourcePlatForm = DynamicObjectUtils.getString(billDynObj, "sourceplatform");
        boolean isDefined = "B".equals(DynamicObjectUtils.getString(billDynObj, "accountusemodel"));
        // For self-defined use (accountusemodel "B") from source platform "1", no rule is looked
        // up. An enabled rule is built from the first used type "1" row's amountpercent and
        // checked against the summed use of all such rows. The method then returns without writing
        // billrebateamount.
        if (isDefined && "1".equals(sourcePlatForm)) {
            List<DynamicObject> recEntryList = recEntryColl.stream().filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))
                    && obj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
            if (!CommonUtils.isNull(recEntryList)) {
                OcdbdMoneyRuleResult shareRuleResult = new OcdbdMoneyRuleResult();
                shareRuleResult.setEnable("1");
                shareRuleResult.setAmountRate(recEntryList.get(0).getBigDecimal("amountpercent"));
                BigDecimal sumRebateUsedAmount = recEntryList.stream().map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                Set<String> accountNameSet = recEntryList.stream().map(o -> DynamicObjectUtils.getString(o.getDynamicObject("accounttypeid"), "name")).collect(Collectors.toSet());
                msgStrBuff.append(verifyRuleResult(shareRuleResult, sumReceivableAmount,
                        sumUnPaymentUsedAmount, sumRebateUsedAmount, DynamicObjectUtils.getString(billDynObj.getDynamicObject("orderchannelid"), "name"), String.join("、", accountNameSet)));
            }
            return msgStrBuff.toString();
        }
        // sharePercent stays true only while every type "1" row's rule is a shared-percent rule; a
        // single false keeps it false.
        boolean sharePercent = true;//是否分配比例
        int size = recEntryColl.size();
        Map<Long, List<OcdbdMoneyRuleResult>> shareRuleResultMap = new HashMap<>(size);//分配比例的结果map
        Map<Long, Set<String>> accountNameMap = new HashMap<>(size);
        for (DynamicObject recEntryObj : recEntryColl) {
            if ("1".equals(DynamicObjectUtils.getString(recEntryObj.getDynamicObject("receiptoffsetid"), "type"))) {
                OcdbdMoneyRuleParam ruleParam = new OcdbdMoneyRuleParam(
                        DynamicObjectUtils.getPkValue(billDynObj, "settleorgid")
                        , DynamicObjectUtils.getPkValue(billDynObj, "orderchannelid")
                        , billDynObj.getDate("orderdate")
                        , DynamicObjectUtils.getPkValue(recEntryObj, "accounttypeid")
                        , sumReceivableAmount);
                // The rule is resolved from the batch result map by settle organisation, channel,
                // order date, account type and receivable total. Its share flag, rate and id are
                // written back onto the row.
                OcdbdMoneyRuleResult ruleResult = SaleOrderBusinessHelper.getMoneyRuleResultByParam(resultMap, ruleParam);
                recEntryObj.set("sharepercent", ruleResult.isSharePercent());
                recEntryObj.set("amountpercent", ruleResult.getAmountRate());
                recEntryObj.set("ruleid", ruleResult.getMoneyRuleId());
                if (sharePercent) {
                    sharePercent = ruleResult.isSharePercent();
                }

                // A non-shared rule is checked on its own, against the use summed over type "1"
                // rows with that rule's account type; each such row runs this check.
                if (!ruleResult.isSharePercent()) {
                    BigDecimal sumRebateUsedAmount = recEntryColl.stream().filter(o -> "1".equals(DynamicObjectUtils.getString(o.getDynamicObject("receiptoffsetid"), "type")) && ruleResult.getAccountTypeId() == DynamicObjectUtils.getPkValue(o, "accounttypeid")).map(o -> o.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    msgStrBuff.append(verifyRuleResult(ruleResult, sumReceivableAmount, sumUnPaymentUsedAmount, sumRebateUsedAmount, DynamicObjectUtils.getString(billDynObj.getDynamicObject("orderchannelid"), "name"), DynamicObjectUtils.getString(recEntryObj.getDynamicObject("accounttypeid"), "name")));
                } else {
                    // Shared rules are grouped by rule id, keeping each row's result and account
                    // name, so one check can cover every account under the same rule.
                    long ruleId = ruleResult.getMoneyRuleId();
                    String accountName = DynamicObjectUtils.getString(recEntryObj.getDynamicObject("accounttypeid"), "name");
                    if (shareRuleResultMap.containsKey(ruleId)) {
                        shareRuleResultMap.get(ruleId).add(ruleResult);
                        accountNameMap.get(ruleId).add(accountName);
                    } else {
                        List<OcdbdMoneyRuleResult> list = new ArrayList<>(size);
                        list.add(ruleResult);
                        shareRuleResultMap.put(ruleId, list);
                        Set<String> accountNameSet = new HashSet<>(size);
                        accountNameSet.add(accountName);
                        accountNameMap.put(ruleId, accountNameSet);
                    }
                }
            }
        }
        BigDecimal billRebateAmount = BigDecimal.ZERO;//（订单）本次使用的政策返利金额,默认0
        // 分配金额系数 且金额规则唯一
        if (sharePercent && shareRuleResultMap.size() == 1) {
            OcdbdMoneyRuleResult shareRuleResult = shareRuleResultMap.values().iterator().next().get(0);
            BigDecimal sumRebateUsedAmount = recEntryColl.stream()
                    .filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                    .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            msgStrBuff.append(verifyRuleResult(shareRuleResult, sumReceivableAmount, sumUnPaymentUsedAmount, sumRebateUsedAmount
                    , DynamicObjectUtils.getString(billDynObj.getDynamicObject("orderchannelid"), "name"), String.join("、", accountNameMap.get(shareRuleResultMap.keySet().iterator().next()))));
            // 政策返利金额计算
            if ("1".equals(shareRuleResult.getEnable()) && sumReceivableAmount.compareTo(shareRuleResult.getAmount()) >= 0) {
                BigDecimal amount = sumReceivableAmount.multiply(shareRuleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
                BigDecimal sumPaymentUsedAmount = recEntryColl.stream()
                        .filter(obj -> "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                        .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (sumRebateUsedAmount.compareTo(amount) <= 0) {
                    billRebateAmount = sumReceivableAmount.subtract(sumPaymentUsedAmount)
                            .multiply(shareRuleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
                }
            }
        } else {
            for (Map.Entry<Long, List<OcdbdMoneyRuleResult>> mapEntry : shareRuleResultMap.entrySet()) {
                OcdbdMoneyRuleResult shareRuleResult = mapEntry.getValue().get(0);
                List<Long> accountTypeIdList = mapEntry.getValue().stream().map(OcdbdMoneyRuleResult::getAccountTypeId).collect(Collectors.toList());
                BigDecimal sumRebateUsedAmount = recEntryColl.stream().filter(o -> "1".equals(DynamicObjectUtils.getString(o.getDynamicObject("receiptoffsetid"), "type")) && accountTypeIdList.contains(DynamicObjectUtils.getPkValue(o, "accounttypeid"))).map(o -> o.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                msgStrBuff.append(verifyRuleResult(shareRuleResult, sumReceivableAmount, sumUnPaymentUsedAmount,
                        sumRebateUsedAmount, DynamicObjectUtils.getString(billDynObj.getDynamicObject("orderchannelid"), "name"), String.join("、", accountNameMap.get(mapEntry.getKey()))));
            }
        }
        // billrebateamount is written only while the bill is a draft; bills in other statuses keep
        // their stored value.
        if (SaleOrderStatus.DRAFT.getValue().equals(billDynObj.getString("billstatus"))) {
            billDynObj.set("billrebateamount", billRebateAmount);
        }
        return msgStrBuff.toString();
    }

    /**
     * Builds the messages for one rule against the summed use of its accounts. Zero use returns an
     * empty text, so rules matter only for accounts actually used. At most one condition can hold:
     * the first needs enable "0", and the other two split on the rule's amount.
     */
    private String verifyRuleResult(OcdbdMoneyRuleResult ruleResult
            , BigDecimal sumReceivableAmount, BigDecimal sumUnPaymentUsedAmount, BigDecimal sumRebateUsedAmount, String channelName, String accountName) {
        StringBuilder msgStrBuff = new StringBuilder();
        if (sumRebateUsedAmount.compareTo(BigDecimal.ZERO) == 0) {
            return msgStrBuff.toString();
        }

        String msg1 = MessageFormat.format(ResManager.loadKDString("资金账户【{0}】：资金使用规则不允许当前渠道使用账户资金，请将对应账户本次使用金额清0。"
                , "SaleOrderOpValidator_39", "occ-ocbsoc-opplugin", new Object[0]), accountName);
        String msg2 = MessageFormat.format(ResManager.loadKDString("资金账户【{0}】：资金使用规则仅允许订单金额大于{1}时可使用账户资金，请将对应账户本次使用金额清0。"
                , "SaleOrderOpValidator_40", "occ-ocbsoc-opplugin", new Object[0]), accountName, ruleResult.getMinAmount());
        String msg3 = MessageFormat.format(ResManager.loadKDString("资金账户【{0}】：资金使用规则不允许本次使用金额超出订单应收金额的比例{1}%，不允许提交。"
                , "SaleOrderOpValidator_41", "occ-ocbsoc-opplugin", new Object[0]), accountName, ruleResult.getAmountRate());

        if ("0".equals(ruleResult.getEnable())) {// 不启用
            msgStrBuff.append(msg1);
        }
        // With the rule enabled, a positive non-payment use on a positive receivable below the
        // rule's amount gives the second message. For example, with an amount of 500, a receivable
        // of 300 fails and a receivable of 0 does not.
        if (("1".equals(ruleResult.getEnable()))
                && (sumUnPaymentUsedAmount.compareTo(BigDecimal.ZERO) > 0)
                && (sumReceivableAmount.compareTo(BigDecimal.ZERO) > 0)
                && (sumReceivableAmount.compareTo(ruleResult.getAmount()) < 0)) { // 非定金使用金额大于零
            msgStrBuff.append(msg2);// 不满足使用区间
        }
        // At or above the rule's amount, use may not exceed receivable × rate / 100. For example,
        // a receivable of 500 at rate 20 allows 100, so 120 fails.
        if (("1".equals(ruleResult.getEnable())) && sumReceivableAmount.compareTo(ruleResult.getAmount()) >= 0) {
            BigDecimal amount = sumReceivableAmount.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
            if (sumRebateUsedAmount.compareTo(amount) > 0) {
                msgStrBuff.append(msg3);
            }
        }
        return msgStrBuff.toString();
    }

    /**
     * Returns all messages for one item line, covering order line type control, zero approved
     * quantities, channel warehouse, delivery-plan stock organisation and zero tax amount. Each
     * check appends on its own, so one line can produce several messages.
     */
    private StringBuilder verifyItemEntry(DynamicObject billDynObj, DynamicObject entryDynObj, boolean isOrderQtyZero) {
        StringBuilder msgStrBuff = new StringBuilder();
        DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
        int seq = entryDynObj.getInt("seq");

        // Only lines without a combine parent (combineparentid 0) are checked against the order
        // line type.
        if (entryDynObj.getLong("combineparentid") == 0) {
            boolean isVerify = isVerifyItemByOrderLineType(DynamicObjectUtils.getPkValue(itemDynObj)
                    , DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid")
                    , entryDynObj.getDynamicObject("orderlinetypeid"));
            if (isVerify) {// 商品不满足订单行类型的商品控制
                msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("第{0}行商品明细中的商品不满足订单行类型的商品控制要求，请咨询业务管理员。"
                        , "SaleOrderOpValidator_27", "occ-ocbsoc-opplugin", new Object[0]), seq));
            }
        }
        if (!isOrderQtyZero) {// 订单数量不允许为0时校验
            BigDecimal qty = entryDynObj.getBigDecimal("approveqty");
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("第{0}行商品明细中的批准数量不能为0。"
                        , "SaleOrderOpValidator_28", "occ-ocbsoc-opplugin", new Object[0]), seq));
            } else {
                // The base quantity is checked only when the approved quantity is non-zero, so a
                // zero approveqty gives one message, not two.
                if (entryDynObj.getBigDecimal("approvebaseqty").compareTo(BigDecimal.ZERO) == 0) {
                    msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("第{0}行商品明细中的批准基本数量不能为0。"
                            , "SaleOrderOpValidator_29", "occ-ocbsoc-opplugin", new Object[0]), seq));
                }
            }
        }

        // 按单据类型校验收货渠道仓库
        long billTypeId = DynamicObjectUtils.getPkValue(billDynObj, "billtypeid");
        // billtypedata, when set (id above 0), takes precedence over billtypeid for the warehouse
        // check.
        long billTypeDataId = DynamicObjectUtils.getPkValue(billDynObj, "billtypedata");
        billTypeId = billTypeDataId > 0 ? billTypeDataId : billTypeId;
        msgStrBuff.append(verifyChannelWarehouseByBillType(billTypeId, entryDynObj));

        DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
        // 供应关系不为B时，交付计划的发货库存组织必填
        if (!CommonUtils.isNull(subPlanEntryColl) && !"B".equals(DynamicObjectUtils.getString(billDynObj, "supplyrelation"))) {
            Set<Long> stockOrgIdSet = subPlanEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_stockorgid")).collect(Collectors.toSet());
            if (stockOrgIdSet.contains(0L)) {// 发货库存组织存在空的
                // Lines with a source bill name that bill's number and line seq, so the message
                // points back to the bill they came from.
                if (entryDynObj.getLong("srcbillid") > 0) { // 存在源单
                    msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("订单编号{0}第{1}行生成的目标单据中第{2}行商品明细对应交付计划中的发货库存组织不能为空。"
                            , "SaleOrderOpValidator_30", "occ-ocbsoc-opplugin", new Object[0]), entryDynObj.getString("srcbillnumber"), entryDynObj.getInt("srcbillentryseq"), seq));
                } else {
                    msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("第{0}行商品明细对应交付计划中的发货库存组织不能为空。"
                            , "SaleOrderOpValidator_31", "occ-ocbsoc-opplugin", new Object[0]), seq));
                }
            }
        }

        if (BigDecimal.ZERO.compareTo(entryDynObj.getBigDecimal("approveqty")) != 0
                && BigDecimal.ZERO.compareTo(entryDynObj.getBigDecimal("actualtaxprice")) != 0
                && BigDecimal.ZERO.compareTo(entryDynObj.getBigDecimal("taxamount")) == 0) {// 有数量和单价但价税合计为0
            log.info("taxamount is zero --> billno:" + billDynObj.getString("billno") + " seq:" + seq);
            msgStrBuff.append(MessageFormat.format(ResManager.loadKDString("第{0}行商品明细中的价税合计不能为0。"
                    , "SaleOrderOpValidator_32", "occ-ocbsoc-opplugin", new Object[0]), seq));
        }
        return msgStrBuff;
    }

    /**
     * 【商品明细分录】的订单行类型的抵扣账户，必须在【收款明细分录】的收款账户中已存在该账户。
     *
     * @param entryDynObj        商品分录数据
     * @param accountTypeIdList
     * @return 错误信息
     */
    private String verifyOrderLineAccountType(DynamicObject entryDynObj, List<Long> accountTypeIdList) {
        // Only lines whose order line type has offsettype "1" are checked. That type's
        // moneyaccountid must appear among the receipt-row account ids, and an empty string means
        // no error.
        if ("1".equals(DynamicObjectUtils.getString(entryDynObj.getDynamicObject("orderlinetypeid"), "offsettype"))) {// 抵扣行
            long accountId = DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid");
            if (!accountTypeIdList.contains(accountId)) {// 抵扣账户不等于付款账户
                return MessageFormat.format(ResManager.loadKDString("第{0}行商品明细的订单行类型对应的抵扣账户不存在。"
                        , "SaleOrderOpValidator_33", "occ-ocbsoc-opplugin", new Object[0]), entryDynObj.getInt("seq"));
            }
        }
        return "";
    }

    /**
     * An order with no item lines fails here, and billCommonCheck then returns this result without
     * checking anything else.
     */
    private CheckResult checkOrderEntryData(DynamicObject billDynObj) {
        if (CommonUtils.isNull(billDynObj.getDynamicObjectCollection("itementry"))) {
            return CheckResult.returnFalse(ResManager.loadKDString("至少要有一条商品明细分录。", "SaleOrderOpValidator_38", "occ-ocbsoc-opplugin", new Object[0]));
        }
        return CheckResult.returnTrue();
    }

    /**
     * 当前无错误信息时才需要校验预付款
     *
     * @return boolean
     */
    private boolean isVerifyRebateAccountAmount() {
        // Reads this validator's validate result and returns true when it is null, its error info
        // is null, or the error info is empty.
        return (getValidateResult() == null) || (getValidateResult().getAllErrorInfo() == null) || CommonUtils.isNull(getValidateResult().getAllErrorInfo());
    }

    /**
     * 商品与商品行类型校验
     *
     * @param itemId          商品
     * @param auxptyId        商品属性
     * @param lineTypeDynObj
     * @return
     */
    private boolean isVerifyItemByOrderLineType(long itemId, long auxptyId, DynamicObject lineTypeDynObj) {
        // A missing line type or an item id of 0 never fails the line.
        if ((lineTypeDynObj == null) || (itemId == 0)) {
            return false;
        }
        DynamicObjectCollection entryColl = lineTypeDynObj.getDynamicObjectCollection("entryentity");
        if (CommonUtils.isNull(entryColl)) {
            return false;
        }
        // Collects the logicalrealtion values of the type's rows that match both the item and its
        // property. Any "1" among them means the item fails.
        Set<String> logicalRelationSet = entryColl.stream().filter(obj -> ((DynamicObjectUtils.getPkValue(obj, "itemid") == itemId) && (DynamicObjectUtils.getPkValue(obj, "auxptyid") == auxptyId))).map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
        if (logicalRelationSet.contains("1")) {// 存在满足的 返回true
            return true;
        } else if (CommonUtils.isNull(logicalRelationSet)) { // 不存在，即商品与商品属性全部不匹配的
            Set<String> set = entryColl.stream().map(obj -> obj.getString("logicalrealtion")).collect(Collectors.toSet());
            return set.contains("0");
        }

        return false;
    }

    /**
     * 渠道交易时，校验收货渠道仓库对应的ERP仓库
     *
     * @param billTypeId
     * @param entryDynObj 商品明细分录
     * @return msg
     */
    private String verifyChannelWarehouseByBillType(long billTypeId, DynamicObject entryDynObj) {
        // Only channel trade types (tradetype "C" in the bill type's customer parameters) are
        // checked. A bill type id of 0 skips the check and returns an empty string.
        String msg = "";
        if (billTypeId > 0) {
            // 基础档案 单据类型客户化参数
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
            String tradetype = DynamicObjectUtils.getString(billTypeParam, "tradetype");
            if ("C".equals(tradetype)) {// 渠道交易，校验渠道仓库
                int seq = entryDynObj.getInt("seq");
                long erpWarehouseId = DynamicObjectUtils.getPkValue(entryDynObj.getDynamicObject("channelwarehouseid"), "erpwarehouseid");
                // The channel warehouse must map to an ERP warehouse, and that ERP warehouse may
                // not also be the shipping warehouse of any delivery-plan row on the line.
                if (erpWarehouseId == 0) {
                    msg = MessageFormat.format(ResManager.loadKDString("第{0}行商品明细中的收货渠道仓库对应的ERP仓库不能为空。"
                            , "SaleOrderOpValidator_34", "occ-ocbsoc-opplugin", new Object[0]), seq);
                } else {
                    DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    Set<Long> warehouseIdSet = subPlanEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_warehouseid")).collect(Collectors.toSet());
                    if (warehouseIdSet.contains(erpWarehouseId)) {// 交付计划行的发货仓库与 订单收货渠道仓库的ERP仓库相同
                        msg = MessageFormat.format(ResManager.loadKDString("第{0}行商品明细中的收货渠道仓库对应的ERP仓库不能与交付计划行中的发货仓库相同。"
                                , "SaleOrderOpValidator_35", "occ-ocbsoc-opplugin", new Object[0]), seq);
                    }
                }
            }
        }
        return msg;
    }

    /**
     * 校验操作时间
     *
     * @param datas
     * @param operateKey
     * @return
     */
    private List<ExtendedDataEntity> verifyOperateByParamTimeEntity(ExtendedDataEntity[] datas, String operateKey) {
        // Returns the bills allowed by their sale organisation's operate-time windows; bills out
        // of window get an error and are left out. Null or empty input gives an empty list.
        if (CommonUtils.isNull(datas)) {
            return new ArrayList<>(0);
        }
        List<ExtendedDataEntity> billList = new ArrayList<>(datas.length);
        List<DynamicObject> dynObjList = DynamicObjectUtils.convertDynamicObjList(datas);
        // Parameters are loaded once per distinct sale organisation id and looked up by that id
        // for each bill.
        Set<Object> saleOrgIdSet = dynObjList.stream().map(obj -> DynamicObjectUtils.getPkId(obj, "saleorgid")).collect(Collectors.toSet());
        // 根据不相同组织获取customerParams档案信息
        Map<Object, List<DynamicObject>> paramTimeEntityMap = CustomerParamsUtil.getParamTimeEntityMap(saleOrgIdSet);
        Map<Object, Boolean> isByOcbsocMap = CustomerParamsUtil.isByOcbsoc(saleOrgIdSet);
        Map<Object, Boolean> isByOcbmallMap = CustomerParamsUtil.isByOcbmall(saleOrgIdSet);
        Date nowDate = KDDateUtils.now();
        String nowDateStr = DateUtil.getDateFormat(nowDate);
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            String sourceApply = billDynObj.getString("sourceapply");
            Object saleOrgId = DynamicObjectUtils.getPkId(billDynObj, "saleorgid");
            boolean isVerify = false;
            if ("2".equals(sourceApply) || "4".equals(sourceApply)) { // 来源为2、4的按商城参数判断
                // The looked-up flag is unboxed to a boolean, so every sale organisation in the
                // batch needs an entry in the map read here.
                isVerify = isByOcbmallMap.get(saleOrgId);
            } else {
                isVerify = isByOcbsocMap.get(saleOrgId);
            }
            List<DynamicObject> timeEntityDynObjList = paramTimeEntityMap.get(saleOrgId);

            // Bills with checking turned off, or with no time entries, pass without a window
            // check.
            if (isVerify && !CommonUtils.isNull(timeEntityDynObjList)) {
                if ("submit".equals(operateKey) && !billDynObj.getDataEntityState().getFromDatabase()) {
                    // 未保存过的单据提交时，先校验保存的操作时间
                    timeEntityDynObjList = timeEntityDynObjList.stream().filter(obj -> obj.getString("operation").contains("save")).collect(Collectors.toList());
                    // If no save window allows the current time, submit fails here and the submit
                    // windows are not looked at.
                    boolean isAllow = verifyAllowOrder(timeEntityDynObjList, nowDate, nowDateStr);
                    if (!isAllow) {
                        addErrorMessage(data, ResManager.loadKDString("当前时间超出下单时间范围，不允许下单，请联系管理员", "SaleOrderOpValidator_36", "occ-ocbsoc-opplugin", new Object[0]));
                        continue;
                    }
                }
                // Entries are matched by a substring of their operation text, so one entry can
                // cover several operations. When no entry names the operation, the list is empty
                // and the bill passes.
                timeEntityDynObjList = timeEntityDynObjList.stream().filter(obj -> obj.getString("operation").contains(operateKey)).collect(Collectors.toList());
                boolean isAllow = verifyAllowOrder(timeEntityDynObjList, nowDate, nowDateStr);
                if (!isAllow) {
                    addErrorMessage(data, ResManager.loadKDString("当前时间超出下单时间范围，不允许下单，请联系管理员", "SaleOrderOpValidator_36", "occ-ocbsoc-opplugin", new Object[0]));
                } else {
                    billList.add(data);
                }
            } else {
                // 不校验操作时间
                billList.add(data);
            }
        }

        return billList;
    }

    /**
     * Returns true when now falls inside any entry's window, and stops at the first match. An
     * empty list also gives true.
     */
    private boolean verifyAllowOrder(List<DynamicObject> timeEntityDynObjList, Date nowDate, String nowDateStr) {
        boolean isAllow = true;
        for (DynamicObject timeEntityDynObj : timeEntityDynObjList) {
            // The stored value is split into hours, minutes and seconds by 3600 and 60; for
            // example, 30600 gives 8 h 30 min 0 s. These are joined with today's date to build the
            // bound.
            int beginTime = timeEntityDynObj.getInt("begintimemillis");
            int beginHour = beginTime / 3600;
            int beginMinute = (beginTime % 3600) / 60;
            int beginSecond = (beginTime % 3600) % 60;
            Date startDate = DateUtil.toDate4yyyyMMdd(String.join(" ", nowDateStr, StringUtils.join(":", new Object[]{beginHour, beginMinute, beginSecond})));
            int endTime = timeEntityDynObj.getInt("endtimemillis");
            int endHour = endTime / 3600;
            int endMinute = (endTime % 3600) / 60;
            int endSecond = (endTime % 3600) % 60;
            Date endDate = DateUtil.toDate4yyyyMMdd(String.join(" ", nowDateStr, StringUtils.join(":", new Object[]{endHour, endMinute, endSecond})));
            // A window such as 22:00 to 2:00 crosses midnight: up to its end today it began
            // yesterday, after that it ends on the next day.
            if (beginTime > endTime) {
                // Worked case for a 22:00–2:00 window: at 01:00 now is before today's 2:00, so the
                // start becomes yesterday 22:00 and the time is allowed. At 12:00 the end moves to
                // tomorrow 2:00 while the start stays today 22:00, so the time is refused.
                if (nowDate.compareTo(endDate) <= 0) {
                    startDate = DateUtil.dayAdd(startDate, -1);
                } else {
                    // 开始时间大于结束时间，那么加一天
                    endDate = DateUtil.dayAdd(endDate, 1);
                }
            }

            // Both bounds are inclusive.
            isAllow = nowDate.compareTo(startDate) >= 0 && nowDate.compareTo(endDate) <= 0;
            if (isAllow) {
                break;
            }
        }

        return isAllow;
    }

    /**
     * 是否是未处理状态
     *
     * @param billDynObj
     * @return
     */
    private boolean isNonProcessStatus(DynamicObject billDynObj) {
        // True when any promotion row has processstatus "0"; submit uses this to require bills to
        // be submitted one at a time.
        DynamicObjectCollection promotionEntryColl = billDynObj.getDynamicObjectCollection("promotion_entry");
        List<DynamicObject> nonProcessDynObjList = promotionEntryColl.stream()
                .filter(obj -> "0".equals(obj.getString("processstatus")))
                .collect(Collectors.toList());

        return !CommonUtils.isNull(nonProcessDynObjList);
    }

    /**
     * 校验商品明细行的批准数量是否等于交付计划分录的数量之和
     *
     * @param billDynObj
     * @return
     */
    private StringBuilder verifySubQty(DynamicObject billDynObj) {
        // Builds one message per failing line from localised fragments and the display names of
        // the approveqty and sub_qty fields. Only lines with an item set, not of the combine goods
        // type, on bills with supplyrelation "A" are checked.
        StringBuilder msgStrBuff = new StringBuilder();
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
        for (DynamicObject entryDynObj : entryColl) {
            int seq = entryDynObj.getInt("seq");
            DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
            long itemId = DynamicObjectUtils.getPkValue(itemDynObj);
            if (itemId > 0
                    && !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(itemDynObj, "itemtypeid"))
                    && "A".equals(billDynObj.getString("supplyrelation"))) { // 非组合商品、供应关系为A，才进行校验
                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                // sub_qty is summed over the line's delivery-plan rows, and a line with no plan
                // rows sums to 0. For example, approveqty 10 against plan rows of 4 and 5 gives 9
                // and fails. compareTo ignores scale, so 10 and 10.00 match.
                BigDecimal sumPlanQty = subPlanEntryColl.stream().map(obj -> obj.getBigDecimal("sub_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (entryDynObj.getBigDecimal("approveqty").compareTo(sumPlanQty) != 0) {
                    msgStrBuff.append(ResManager.loadKDString("第", "SaleOrderOpValidator_4", "occ-ocbsoc-opplugin", new Object[0])).append(seq).append(
                                    ResManager.loadKDString("行商品明细中的", "SaleOrderOpValidator_5"
                                    , "occ-ocbsoc-opplugin", new Object[0]))
                            .append(entryColl.getDynamicObjectType().getProperty("approveqty").getDisplayName())
                            .append(ResManager.loadKDString("必须等于交付计划行中的", "SaleOrderOpValidator_37"
                                    , "occ-ocbsoc-opplugin", new Object[0]))
                            .append(subPlanEntryColl.getDynamicObjectType().getProperty("sub_qty").getDisplayName()).append('。');
                }
            }
        }

        return msgStrBuff;
    }

    /**
     * 低价拦截：非赠品行的含税单价低于最低限价时，按低价校验参数提示或拦截
     *
     * @param entityList
     * @return dataEntityList
     */
    private List<ExtendedDataEntity> verifyTaxPrice(List<ExtendedDataEntity> entityList) {
        // An empty list, or any import, returns the input list itself without filtering.
        if (CommonUtils.isNull(entityList) || getOption().containsVariable("importtype")) {// 导入不进行拦截校验
            return entityList;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(entityList.size());
        // Read once per call: "0" turns the price check off, "1" warns for a single bill and "2"
        // blocks.
        String lowPriceCheck = SysParamsUtil.isLowPriceCheck();// 低价校验 强弱控参数
        for (ExtendedDataEntity data : entityList) {
            DynamicObject billDynObj = data.getDataEntity();
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
            List<String> msgList = new ArrayList<>(entryColl.size());
            for (DynamicObject entryDynObj : entryColl) {
                int seq = entryDynObj.getInt("seq");
                BigDecimal taxPrice = entryDynObj.getBigDecimal("taxprice");
                BigDecimal lowestPrice = entryDynObj.getBigDecimal("lowestprice");
                // Gift lines (ispresent) are never checked.
                if (!entryDynObj.getBoolean("ispresent")// 非赠品行且含税单价小于最低限价
                        && !"0".equals(lowPriceCheck)// 低价拦截校验不为不控制时
                        && (taxPrice.compareTo(lowestPrice) < 0)) {
                    msgList.add(MessageFormat.format(ResManager.loadKDString(
                            "第{0}行商品明细中的含税单价低于最低限价", "SaleOrderOpValidator_42", "occ-ocbsoc-opplugin", new Object[0]), seq));
                }
            }

            // 存在低于最低限价的行时，按参数提示或拦截，且该单据不再继续后续校验
            if (!CommonUtils.isNull(msgList)) {
                String errorMsg = String.join("。", msgList);
                // A warning is given only for a one-bill call with setting "1"; any multi-bill
                // call gets a fatal error whatever the setting. In both cases the bill is not
                // returned.
                if ("1".equals(lowPriceCheck) && (entityList.size() == 1)) {// 单张且参数为1时提示
                    addWarningMessage(data, errorMsg);
                } else if ("2".equals(lowPriceCheck) || (entityList.size() > 1)) {// 参数为2或批量时报错
                    addFatalErrorMessage(data, errorMsg);
                }
            } else {
                // Only bills with no low-price line are returned for the later checks.
                dataEntityList.add(data);
            }
        }
        return dataEntityList;
    }

}
