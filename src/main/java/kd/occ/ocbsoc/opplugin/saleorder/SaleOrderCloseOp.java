/*
 * Runs when whole sales orders are closed. Inside the transaction it asks SaleOrderHelper to
 * release the fund-pool pre-deducted amounts for the orders, and only the orders reported as
 * successful stay in the transaction. After the transaction, if balance mode is on and the operate
 * option carries "orderSrcIdSet", those orders are reloaded and passed to
 * RebateAccountServiceHelper.balanceUpdate. On rollback, balanceRollback runs unless the extended
 * "param" JSON sets rollback to false. The phases share state only through operateOption
 * variables.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.RebateAccountServiceHelper;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

public class SaleOrderCloseOp extends OcBaseOperationServicePlugIn {
    /** 记录日志 */
    private static final Log logger = LogFactory.getLog(SaleOrderCloseOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] orderDynObjs = e.getDataEntities();

        //订单关闭释放资金池预扣额度
        OperationResult operationResult = SaleOrderHelper.releaseRebateAccountBySaleOrderClose(orderDynObjs, operateOption);

        //处理下游结果
        List<DynamicObject> successDynObjList = CommonUtils
                .getOperateSuccessDynObjList(this.operationResult, operationResult, DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
        // Orders whose release failed are dropped here, so the close is applied only to the rest;
        // if none succeed the array is empty and nothing is saved.
        e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
    }

    /**
     * 事务结束后，可以在此处操作事务提交后的逻辑
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Both the balance-mode switch and the variable must be present; otherwise nothing is
        // parsed and no update runs.
        if (SysParamsUtil.isEnableBalModel() && operateOption.containsVariable("orderSrcIdSet")) {
            Set<Long> orderSrcIdSet = SerializationUtils.fromJsonString(operateOption.getVariableValue("orderSrcIdSet"), Set.class);
            // The variable is removed once read, so later code using the same operateOption does
            // not find it again.
            operateOption.removeVariable("orderSrcIdSet");

            if (orderSrcIdSet != null && orderSrcIdSet.size() > 0) {
                DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
                // The orders are loaded again with the full sales-order type instead of taken from
                // the event, so balanceUpdate gets every field of that type.
                DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load(orderSrcIdSet.toArray(), dataType);

                //执行动作调用接口扣减资金池
                RebateAccountServiceHelper.balanceUpdate(orderDynObjs, e.getOperationKey(), operateOption);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Makes the data entities carry the fields named by the shared sales-order selector list,
        // in addition to the base ones.
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorLis());
    }

    /**
     * 回滚操作
     *
     * @param args 回滚参数
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs args) {
        super.rollbackOperation(args);
        DynamicObject[] bills = args.getDataEntitys();
        if (bills == null || bills.length == 0) {
            return;
        }

        try {
            Map<String, Object> param = null;
            // 解析扩展参数
            if (operateOption != null && operateOption.containsVariable("param")) {
                // The parsed map is also handed to balanceRollback, and it stays null when no
                // "param" variable exists.
                param = SerializationUtils.fromJsonString(operateOption.getVariableValue("param"), Map.class);
                if (param != null && param.containsKey("rollback")) {
                    // Only an explicit false stops the rollback; a missing key lets it run. A null
                    // or non-boolean value throws here, and that is caught and logged below.
                    boolean isRollback = (boolean) param.get("rollback");
                    if (!isRollback) {
                        return;// 关闭掉回滚操作
                    }
                }
            }
            String operationKey = (String) operateMeta.get("key");

            RebateAccountServiceHelper.balanceRollback(bills, operationKey, param);
        } catch (Exception ex) {
            // Failures are only logged, and only their message, so a fund-pool rollback error does
            // not leave this method.
            logger.error("整单关闭回滚资金池异常，异常消息：" + ex.getMessage());
        }

    }
}
