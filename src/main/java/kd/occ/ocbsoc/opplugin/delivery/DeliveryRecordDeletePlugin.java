/*
 * Guards and cleans up the deletion of delivery records. Before the transaction, a delete is
 * refused when any selected record has status C. Inside the transaction, records that carry a
 * source bill type have their lot and serial-number data removed through remote services, and the
 * channel out bills named by their detail rows are unaudited; an unaudit failure throws and stops
 * the delete. After the transaction the linked logistic records are deleted, and the delivery rows
 * each detail entry wrote into its sale order are removed before the orders are saved.
 */
package kd.occ.ocbsoc.opplugin.delivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.DeliveryRecordHandler;

/**
* <p>
* 描述：
* 收发货记录 删除后事件
* <p>
* 功能点：
* 1、删除已经签收发货记录不允许删除
* </p>
*/
public class DeliveryRecordDeletePlugin extends OcBaseOperationServicePlugIn 
{
	/**
	* 单据标识
	**/
	private static final String ENTITYID = "ocbsoc_delivery_record";
	
	/**
	 * Adds the header status, source bill type and detail fields that the later events read, so
	 * that the records passed to them carry these values.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("deliverydetail");
		fieldKeys.add("deliverydetail.srcbillid");
		fieldKeys.add("deliverydetail.srcbillentryid");
		fieldKeys.add("deliverydetail.deliverqty");
		fieldKeys.add("deliverydetail.signQty");
		fieldKeys.add("deliverydetail.mainbillid");
		fieldKeys.add("deliverydetail.mainbillentryid");
		fieldKeys.add("deliverydetail.deliverbaseqty");
		fieldKeys.add("deliverydetail.deliverassitqty");
	}
	
	/**
	 * Cleanup runs in two steps on the same records: logistic records are deleted by delivery
	 * record id first, then sale-order delivery rows are removed by detail entry id.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 删除物流关联单据
		List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(e.getDataEntities());
		// Collects one header id per record for the batch logistic delete.
		List<Long> deliveryIdList = billDynObjList.stream().map(obj->obj.getLong("id")).collect(Collectors.toList());
        DeliveryRecordHandler.batchDeleteLogisticRecord(deliveryIdList);
        deleteDeliveryEntry(e.getDataEntities());
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only the delete operation is checked; any other operation key passes through unchanged.
		if("delete".equals(e.getOperationKey()))
		{
			DynamicObject[] dataEntities = e.getDataEntities();
			DynamicObject deliveryRecord = null;
			for(int i=0;i<dataEntities.length;i++)
			{
				deliveryRecord = dataEntities[i];
				// Status C marks a signed record. The first one found throws, so a single signed
				// record stops the operation for the whole selection.
				if("C".equals(deliveryRecord.getString("billstatus")))
				{
					throw new KDBizException(ResManager.loadKDString("已经签收发货记录不允许删除！", "DeliveryRecordDeletePlugin_0",
							"occ-ocbsoc-opplugin", new Object[0]));
				}
			}
		}
	}
	
	/**
	 * Runs inside the delete's transaction, so a failed unaudit of the out bills keeps the records.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] deliverRecords = e.getDataEntities();
		// A null or empty entity array skips every remote call.
		if (deliverRecords != null && deliverRecords.length > 0) {
			List<Long> lotbillIds = new ArrayList<>(deliverRecords.length);
			Set<Long> srcBillIds = new HashSet<>(deliverRecords.length);
			for (DynamicObject dynamicObject : deliverRecords) {
				// The reference is read through its _id suffix. An empty id means the record has
				// no source bill type, so its lots and out bills are left alone.
				String  sourcebilltype = dynamicObject.getString("sourcebilltype_id");
				if (StringUtils.isNotEmpty(sourcebilltype)) {
					lotbillIds.add(dynamicObject.getLong("id"));
					DynamicObjectCollection deliveryDetail = dynamicObject.getDynamicObjectCollection("deliverydetail");
					// Source bill ids are deduplicated across all details and records, so each out
					// bill is loaded and unaudited once even when several rows point to it.
					Set<Long> srcids = deliveryDetail.stream().map(r -> r.getLong("srcbillid")).collect(Collectors.toSet());
					srcBillIds.addAll(srcids);
				}
			}
			//收发货删除，同步删除lot,snmainfile
			DispatchServiceHelper.invokeBizService("occ", "ococic", "LotService",  "deleteLot", new Object[] { lotbillIds, ENTITYID });
			DispatchServiceHelper.invokeBizService("occ", "ococic", "SnMainFileService", "deleteSnMainFile",new Object[] { lotbillIds, ENTITYID });
			if (!CommonUtils.isNull(srcBillIds)) {
				DynamicObjectType dataEntityType =  MetadataServiceHelper.getDataEntityType("ococic_channeloutbill");
				DynamicObject[] channelOutBill = BusinessDataServiceHelper.load(srcBillIds.toArray(), dataEntityType);
				// 出库单反审核
				OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit","ococic_channeloutbill",channelOutBill, CommonUtils.getOperateOption());
				 // On failure the result's error details follow the localized prefix in a single
				 // exception message.
				 if (!unauditResult.isSuccess()) {
		                // 拼接反审核失败的详细信息
		                StringBuilder detailMessage = new StringBuilder(ResManager.loadKDString("出库单反审核失败：", "DeliveryRecordDeletePlugin_1", "occ-ocbsoc-opplugin", new Object[0]));
		                detailMessage.append(CommonUtils.getErrDetail(unauditResult));
		                throw new KDBizException(detailMessage.toString());
		            }
			}								
		}
	}

	/***
     * 收发货记录删除回写订单
     *
     * @param deliverRecords
     */
    private void deleteDeliveryEntry(DynamicObject[] deliverRecords) {
        // 回写订单
        if (deliverRecords != null && deliverRecords.length > 0) {
            // Gathers the distinct sale order ids from the mainbillid of every detail row.
            Set<Long> saleOrderBillIds = new HashSet<>(0);
            for (DynamicObject deliveryRecord : deliverRecords) {
                DynamicObjectCollection deliveryDetail = DynamicObjectUtils.getDynamicObjectCollection(deliveryRecord, "deliverydetail");
                if (deliveryDetail != null && deliveryDetail.size() > 0) {
                    for (DynamicObject deliveryItem : deliveryDetail) {
                        saleOrderBillIds.add(DynamicObjectUtils.getLong(deliveryItem, "mainbillid"));
                    }
                }
            }
            if (saleOrderBillIds.size() > 0) {
                DynamicObjectType saleOrderDynType = EntityMetadataCache.getDataEntityType("ocbsoc_saleorder");
                DynamicObject[] saleOrders =BusinessDataServiceHelper.load(saleOrderBillIds.toArray(), saleOrderDynType);
                // Returns without saving when none of the ids load.
                if (saleOrders == null || saleOrders.length == 0) {
                    return;
                }
                for (DynamicObject deliveryRecord : deliverRecords) {
                    DynamicObjectCollection deliveryDetail = DynamicObjectUtils.getDynamicObjectCollection(deliveryRecord, "deliverydetail");
                    if (deliveryDetail != null && deliveryDetail.size() > 0) {
                        for (DynamicObject deliveryItem : deliveryDetail) {
                            long entryId = DynamicObjectUtils.getPkValue(deliveryItem);
                            long mainBillId = DynamicObjectUtils.getLong(deliveryItem, "mainbillid");
                            // Runs a linear search over the loaded orders for each detail row; a
                            // detail whose order did not load is skipped.
                            DynamicObject saleOrder = Arrays.stream(saleOrders)
                                    .filter(x -> DynamicObjectUtils.getPkValue(x) == mainBillId).findFirst().orElse(null);
                            if (saleOrder != null) {
                                DynamicObjectCollection itemEntryColl = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "itementry");
                                if (itemEntryColl == null || itemEntryColl.size() == 0) {
                                    continue;
                                }
                                for (DynamicObject itemEntry : itemEntryColl) {
                                    DynamicObjectCollection deliveryEntryColl = DynamicObjectUtils.getDynamicObjectCollection(itemEntry, "deliverysubentity");
                                    if (deliveryEntryColl == null || deliveryEntryColl.size() == 0) {
                                        continue;
                                    }
                                    // Removes, from every item entry of the order, each delivery
                                    // row whose deliveryrecordentryid equals this detail's pk.
                                    // Example: if details 101 and 102 both point to order 7, order
                                    // 7 is loaded once and the rows tagged 101 and 102 are removed
                                    // from all its item entries.
                                    deliveryEntryColl.removeIf(x -> DynamicObjectUtils.getLong(x, "deliveryrecordentryid") == entryId);
                                }
                            }
                        }
                    }
                }
                // All loaded orders are saved in one call, including those where no row was
                // removed.
                SaveServiceHelper.save(saleOrders);
            }
        }
    }
}
