/*
 * Reopens individual item lines of sales orders. Before the transaction, the selected entry rows
 * are stored as a JSON ListSelectedRowCollection in "selectedrowcollection". Inside the
 * transaction they are read back as entry ids, extended with combined sub-entry ids, and passed to
 * SaleOrderHelper.releaseRebateAccountByEntryUnClose. Only the orders the result reports as
 * successful remain in the transaction. After the transaction, balance mode plus an
 * "orderSrcIdSet" variable leads to balanceUpdate on the reloaded orders; on rollback,
 * balanceRollback runs unless param.rollback is false.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.RebateAccountServiceHelper;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

/**
 * 行反关闭
 *
 */
public class SaleOrderEntryUnCloseOp  extends OcBaseOperationServicePlugIn {
	/**
	 * 记录日志
	 */
	private static final Log logger = LogFactory.getLog(SaleOrderEntryUnCloseOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorLis());
	}


	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// These entities are the selected entry rows; each one's parent DynamicObject supplies the
		// order pk for its row.
		DynamicObject[] selectEntryDynObjs = e.getDataEntities();
		if (!CommonUtils.isNull(selectEntryDynObjs)) {
			ListSelectedRowCollection rowList = new ListSelectedRowCollection();
			for (DynamicObject entryDynObj : selectEntryDynObjs) {
				ListSelectedRow row = new ListSelectedRow(((DynamicObject) entryDynObj.getParent()).getPkValue());
				// Tags each row with the item entry collection, so the entry pk is read against
				// that collection.
				row.setEntryEntityKey("itementry");
				row.setEntryPrimaryKeyValue(entryDynObj.getPkValue());
				rowList.add(row);
			}
			// Stored as a JSON string for beginOperationTransaction; when nothing is selected the
			// variable is never set, and that phase then clears all entities.
			operateOption.setVariableValue("selectedrowcollection", SerializationUtils.toJsonString(rowList));
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		//原始数据保存
		operateOption.setVariableValue(e.getOperationKey(),
				SerializationUtils.serializeToBase64(e.getDataEntities()));
		// Just above, the untouched entities were serialized to Base64 under the operation key,
		// before any failed orders are removed.
		if (operateOption.containsVariable("selectedrowcollection")) {
			DynamicObject[] orderDynObjs = e.getDataEntities();
			ListSelectedRowCollection rowList = SerializationUtils
					.fromJsonString(operateOption.getVariableValue("selectedrowcollection"), ListSelectedRowCollection.class);
			// Entry pks are converted to Long so they match the ids added by the combine lookup
			// below.
			List<Long> entryIdList = rowList.stream().map(o -> Convert.toLong(o.getEntryPrimaryKeyValue())).collect(Collectors.toList());
			for (DynamicObject orderDynObj : orderDynObjs) {
				// The loop extends the list it passes in, so each order's lookup sees the selected
				// ids plus those already added for earlier orders.
				entryIdList.addAll(SaleOrderBusinessHelper.getCombineSubEntryIdList(orderDynObj, entryIdList));
			}
			//行反关闭时释放资金池预扣额度
			OperationResult operationResult =
					SaleOrderHelper.releaseRebateAccountByEntryUnClose(orderDynObjs, entryIdList, operateOption);
			//处理下游结果
			List<DynamicObject> successDynObjList = CommonUtils
					.getOperateSuccessDynObjList(this.operationResult, operationResult,
							DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
			// Only orders whose release succeeded go on to be saved; failed ones are removed here.
			e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));
		} else {
			// No stored selection means no target lines, so the transaction proceeds with zero
			// entities.
			e.setDataEntities(new DynamicObject[0]);
		}
	}

	/**
	 * 事务结束后，可以在此处操作事务提交后的逻辑
	 *
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		if (SysParamsUtil.isEnableBalModel() && operateOption.containsVariable("orderSrcIdSet")) {
			Set<Long> orderSrcIdSet = SerializationUtils.fromJsonString(operateOption.getVariableValue("orderSrcIdSet"), Set.class);
			// Read once and removed, so this operateOption does not trigger the balance update
			// again for the same set.
			operateOption.removeVariable("orderSrcIdSet");

			// A null or empty set skips both the reload and balanceUpdate.
			if (orderSrcIdSet != null && orderSrcIdSet.size() > 0) {
				DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
				DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load(orderSrcIdSet.toArray(), dataType);

				//执行动作调用接口扣减资金池
				RebateAccountServiceHelper.balanceUpdate(orderDynObjs, e.getOperationKey(), operateOption);
			}
		}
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
				param = SerializationUtils.fromJsonString(operateOption.getVariableValue("param"), Map.class);
				if (param != null && param.containsKey("rollback")) {
					// Rollback is skipped only when "rollback" is present and false; a null or
					// non-boolean value makes this cast throw into the catch below.
					boolean isRollback = (boolean) param.get("rollback");
					if (!isRollback) {
						return;// 关闭掉回滚操作
					}
				}
			}
			String operationKey = (String) operateMeta.get("key");

			// param is null here when no "param" variable exists, and is passed on as is.
			RebateAccountServiceHelper.balanceRollback(bills, operationKey, param);
		} catch (Exception ex) {
			// The exception message is logged and swallowed, so a fund-pool rollback failure does
			// not stop the rest of the rollback.
			logger.error("行反关闭回滚资金池异常，异常消息：" + ex.getMessage());
		}

	}
}
