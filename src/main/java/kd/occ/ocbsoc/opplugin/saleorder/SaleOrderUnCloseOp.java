/*
 * Reopens closed sale orders, building on the close plug-in. Before the transaction it releases
 * the rebate account for the orders and passes on only the orders given back by the success
 * filter. After the transaction, if the balance model is enabled and the option carries
 * orderSrcIdSet, it reloads those orders and updates balances. On rollback it calls the fund-pool
 * balance rollback unless the option's param map sets rollback to false.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.occ.ocbsoc.business.helper.RebateAccountServiceHelper;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * @name SaleOrderUnClose
 * @description 订单反关闭操作事件
 */
public class SaleOrderUnCloseOp extends SaleOrderCloseOp {
    private static final Log logger = LogFactory.getLog(SaleOrderUnCloseOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // super.beginOperationTransaction is not called, so the close plug-in's own begin step
        // does not run for this operation.
        DynamicObject[] orderDynObjs = e.getDataEntities();
        OperationResult operationResult = SaleOrderHelper.releaseRebateAccountBySaleOrderUnClose(orderDynObjs, operateOption);
        // The filtered list replaces the data entities, so only those orders go on through the
        // operation.
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(this.operationResult, operationResult, DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
        e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (SysParamsUtil.isEnableBalModel()
                && operateOption.containsVariable("orderSrcIdSet")) { // 是否有要处理的单据
            // The variable holds a JSON-serialized id set. It is removed right after reading, so
            // any later step using the same option will not process these ids again.
            Set<Long> orderSrcIdSet = SerializationUtils.fromJsonString(operateOption.getVariableValue("orderSrcIdSet"), Set.class);
            operateOption.removeVariable("orderSrcIdSet");
            // A null or empty id set loads nothing and skips the balance update.
            if (orderSrcIdSet != null && orderSrcIdSet.size() > 0) {
                DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
                // Loads the orders fresh by id as ocbsoc_saleorder entities, rather than using the
                // operation's entities.
                DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load(orderSrcIdSet.toArray(), dataType);

                RebateAccountServiceHelper.balanceUpdate(orderDynObjs, e.getOperationKey(), operateOption);
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        //回滚资金库;
        DynamicObject[] bills = e.getDataEntitys();
        // With no bills there is nothing to roll back in the fund pool.
        if (bills == null || bills.length == 0) {
            return;
        }
        try {
            Map<String, Object> param = null;
            // Without a param variable, param stays null and the rollback still runs. When
            // rollback is present and false it is skipped; when it is absent or true it proceeds.
            if (operateOption != null && operateOption.containsVariable("param")) { // 是否有要处理的单据
                param = SerializationUtils.fromJsonString(operateOption.getVariableValue("param"), Map.class);
                if (param != null && param.containsKey("rollback")) {
                    // A rollback value that is not a Boolean throws here and is handled by the
                    // catch below.
                    boolean isRollback = (boolean) param.get("rollback");
                    if(!isRollback){
                        return;
                    }
                }
            }
            // Uses the key from the operation metadata to identify the operation whose balance
            // change is reversed.
            String operationKey = (String) this.operateMeta.get("key");
            RebateAccountServiceHelper.balanceRollback(bills, operationKey, param);
        } catch (Exception ex) {
            // The exception is logged, with its stack trace, and not rethrown, so a failing
            // fund-pool rollback does not stop the rest of the rollback.
            logger.error("整单反关闭回滚资金池异常，异常消息：" + ex.getMessage());
            logger.error(ex);
        }
    }
}
