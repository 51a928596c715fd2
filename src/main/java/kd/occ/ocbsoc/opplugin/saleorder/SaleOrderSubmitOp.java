/*
 * Handles submitting sale orders. It adds the order selector fields to the loaded properties and
 * registers the order validator. Inside the transaction it builds reserve entries, allocates
 * inventory bill by bill, and computes receipt deductions. When the rebate-amount parameter is on,
 * it also occupies prepayments. Each stage narrows the entity array, so orders that fail
 * allocation or prepayment occupation do not continue. Orders that fail occupation have their
 * deduction calculation cancelled again. A rollback cancels the deduction for the operation's
 * entities.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;
import kd.occ.ocbsoc.opplugin.saleorder.validator.SaleOrderOpValidator;

/**
 * @name SaleOrderSubmitOp
 * @description 订单提交操作事件
 */
public class SaleOrderSubmitOp extends OcBaseOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        // Appends the selector field list to the properties loaded for the orders, so the later
        // steps in this plug-in can read those fields from the data entities.
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorLis());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SaleOrderOpValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //生成预留分录
        DynamicObject[] orderDynObjs = e.getDataEntities();
        // Reserve entries are created before allocation runs, on every incoming order.
        SaleOrderBusinessHelper.createReserveEntryColl(orderDynObjs);
        //单据库存分配
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(orderDynObjs);
        // Allocation returns only the orders that passed; strong-control failures have already
        // been written to operationResult.
        List<DynamicObject> successDynObjList = reserveAllotResultByBill(billDynObjList);
        // Reassigning the array means the deduction calculation and the final setDataEntities see
        // only orders that passed allocation.
        orderDynObjs = successDynObjList.toArray(new DynamicObject[successDynObjList.size()]);
        //计算收款抵扣
        SaleOrderHelper.calRecDiscount(orderDynObjs);

        boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
        // Occupation is skipped when the parameter is off or no order survived allocation; in that
        // case the allocation survivors are passed on unchanged.
        if (isUseRebateAmount && !CommonUtils.isNull(successDynObjList)) {
            //判断是否占用预付款
            OperationResult operationResult = SaleOrderHelper.batchUpdateOccupyAmountBySubmit(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]), false);
            // The returned list holds the orders to keep after occupation; it becomes the new
            // entity array.
            List<DynamicObject> list = CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult, successDynObjList);
            orderDynObjs = list.toArray(new DynamicObject[list.size()]);
            // After removeAll, successDynObjList holds only the orders dropped by occupation. For
            // example, with survivors A, B, C and kept A, C, it holds B.
            successDynObjList.removeAll(list);
            // Undoes calRecDiscount for the dropped orders, since they no longer continue with the
            // operation.
            SaleOrderHelper.CancelCalRecDiscount(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
        }

        // Narrows the entities the rest of the operation works on to the orders that passed every
        // stage.
        e.setDataEntities(orderDynObjs);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Cancels the receipt deduction calculated during beginOperationTransaction for the
        // entities being rolled back.
        SaleOrderHelper.CancelCalRecDiscount(e.getDataEntitys());
    }


    /**
     * Returns the input list unchanged when the helper gives a null or empty result. Otherwise,
     * only bills named in the result with no strong-control error are kept. For example, with
     * results for bills 1 and 2 where bill 2 has an error on row 3 under strong control, only bill
     * 1 is returned and one error is recorded against bill 2.
     */
    private List<DynamicObject> reserveAllotResultByBill(List<DynamicObject> billDynObjList) {
        List<JSONObject> resultJsonList = SaleOrderMatchInventoryHelper.reserveAllotResultByBill(billDynObjList);
        if (CommonUtils.isNull(resultJsonList))
            return billDynObjList;
        List<DynamicObject> successDynObjList = new ArrayList<>(billDynObjList.size());
        for (JSONObject jsonObject : resultJsonList) {
            long orderId = jsonObject.getLongValue("billId");
            String billNo = jsonObject.getString("billNo");
            JSONArray jsonArray = jsonObject.getJSONArray("subParamList");
            boolean isSuccess = true;
            for (Object object : jsonArray) {
                JSONObject subJsonObj = (JSONObject) object;
                // The control type is read from the bill-level object, not the sub item, so it is
                // the same for every row of a bill. Under any other type, row errors neither fail
                // the bill nor get recorded.
                String type = jsonObject.getString("allotControlType");
                if (ControlType.STRONG_CONTROL.toString().equals(type)) {
                    String errorMessages = subJsonObj.getString("errorMessage");
                    if (StringUtils.isNotEmpty(errorMessages)) {
                        // Builds the message from the bill number, the row's entrySeq and the
                        // row's error text, using the localized pattern.
                        errorMessages = MessageFormat.format(ResManager.loadKDString("{0}:第{1}行商品{2}", "SaleOrderSubmitOp_0", "occ-ocbsoc-opplugin", new Object[0]), billNo, subJsonObj.getString("entrySeq"), errorMessages);
                        OperateErrorInfo errorInfo = new OperateErrorInfo("reservealloterrorcode_001", ErrorLevel.Error, orderId);
                        errorInfo.setMessage(errorMessages);
                        // 批量记录错误结果
                        operationResult.addErrorInfo(errorInfo);
                        // The loop continues after a failure, so every failing row of the bill
                        // gets its own error entry.
                        isSuccess = false;
                    }
                }

            }
            if (isSuccess) {
                // Matches the result's billId against each order's primary key to pick the order
                // objects to keep.
                for (DynamicObject orderDynObj : billDynObjList) {
                    if (DynamicObjectUtils.getPkValue(orderDynObj) == orderId) {
                        successDynObjList.add(orderDynObj);
                    }
                }
            }


        }
        return successDynObjList;
    }


}
