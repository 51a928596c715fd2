/*
 * Finishes the save of delivery records and mirrors them into sale orders. After the save, each
 * record is set to status B and its distribution status is derived when unset. Lots and
 * serial-number files are then created for all records through DeliveryRecordHandler, and the
 * records are updated again. Records with both a logistics company and a logistics number get
 * logistic records; failures from that step are merged into the operation result and dropped from
 * its success ids. Finally each detail row is written as a delivery row under the matching sale
 * order item entry, either updating the row for that entry id or adding a new one.
 */
package kd.occ.ocbsoc.opplugin.delivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.DeliveryRecordHandler;

/**
 * @description 收发货单保存：创建批号、序列号及物流记录，并回写订单发货信息
 */
public class DeliveryRecordSavePlugin extends OcBaseOperationServicePlugIn {

    /**
     * Loads the header number and date plus the detail fields that writeBackSaleOrderDeliveryEntry
     * copies into sale order delivery rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("deliverdate");
        e.getFieldKeys().add(String.join(".", "deliverydetail", "mainbillid"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "mainbillnumber"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "mainbillentryid"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "deliverinvorg"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "deliverwarehouse"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "item"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "baseunit"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "deliverbaseqty"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "unit"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "deliverqty"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "ociclot"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "scmlot"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "lotnumber"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "producedate"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "expirydate"));
        e.getFieldKeys().add(String.join(".", "deliverydetail", "orderchannelid"));
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject[] deliverRecords = e.getDataEntities();
        if (deliverRecords != null && deliverRecords.length > 0) {
            // Every record goes into deliverList; only records with logistics data also go into
            // deliveryDynObjList.
            List<DynamicObject> deliverList = new ArrayList<>(deliverRecords.length);
            List<DynamicObject> deliveryDynObjList = new ArrayList<>(deliverRecords.length);
            for (final DynamicObject dynamicObject : deliverRecords) {
                // Every saved record is set to status B here, and the update below stores it.
                dynamicObject.set("billstatus", "B");
                //刷新 分销渠道状态字段
                final String distriStatus = dynamicObject.getString("distributionstatus");
                // Distribution status is derived only when it is empty or "0"; any other value is
                // kept. Example: an empty status with a distributionchannelid pk of 5 becomes "1",
                // while a pk of 0 gives "0".
                if (StringUtils.isEmpty(distriStatus) || "0".equals(distriStatus)) {
                    final long distributionChannelId = DynamicObjectUtils.getPkValue(dynamicObject, "distributionchannelid");
                    dynamicObject.set("distributionstatus", (distributionChannelId > 0L) ? "1" : "0");
                }
                deliverList.add(dynamicObject);
                // A logistic record needs both a logistics company pk above 0 and a non-empty
                // logistics number.
                if (DynamicObjectUtils.getPkValue(dynamicObject, "logisticcomp") > 0L &&
                        StringUtils.isNotEmpty(dynamicObject.getString("logisticno"))) {
                    deliveryDynObjList.add(dynamicObject);
                }
            }
            if (!deliverList.isEmpty()) {
                // 供应链批号创建批量
                final Map<Object, Object> lotMap = DeliveryRecordHandler.batchCreateItemLot(deliverList);
                // 创建序列号
                final Map<Object, Object> snmainMap = DeliveryRecordHandler.batchCreateItemSnMainFile(deliverList, lotMap);
                // 保存序列号到收发货
                DeliveryRecordHandler.setDeliveryBillSnMainFile(deliverList, snmainMap);
                // Writes back the status fields set above and whatever setDeliveryBillSnMainFile
                // placed on the records, since this event runs after the save itself.
                SaveServiceHelper.update(e.getDataEntities());
            }
            //创建物流记录
            final OperationResult result = DeliveryRecordHandler.batchCreateLogisticRecord(deliveryDynObjList);
            if (result != null) {
                this.operationResult.mergeOperateResult(result);
                //记录的成功和失败标识补全
                if (!CommonUtils.isNull(this.operationResult.getSuccessPkIds())) {
                    // Removes the pk of each error or validation entry in the logistic result from
                    // the success ids, so a record whose logistic record failed is not reported as
                    // successful. Example: saving records 1, 2 and 3 with a logistic failure on 2
                    // leaves success ids 1 and 3.
                    final List<Object> failBillIdList = result.getAllErrorOrValidateInfo().stream()
                            .map(obj -> obj.getPkValue()).collect(Collectors.toList());
                    this.operationResult.getSuccessPkIds().removeAll(failBillIdList);
                }

            }

            //回写订单
            this.writeBackSaleOrderDeliveryEntry(e.getDataEntities());
        }
    }

    /**
     * Writes each detail row of the records into the sale order it names. A delivery row under
     * each matching item entry is created or refreshed with the record's number and date and the
     * detail's item, units, quantities, lots, dates, inventory organisation, warehouse and
     * channel.
     */
    private void writeBackSaleOrderDeliveryEntry(final DynamicObject[] deliverRecords) {
        // 回写订单
        if (deliverRecords != null && deliverRecords.length > 0) {
            // Collects distinct sale order ids from every detail's mainbillid, so each order is
            // loaded once.
            final Set<Long> saleOrderBillIds = new HashSet<>(0);
            for (final DynamicObject deliveryRecord : deliverRecords) {
                final DynamicObjectCollection deliveryDetail = DynamicObjectUtils.getDynamicObjectCollection(deliveryRecord, "deliverydetail");
                if (deliveryDetail != null && deliveryDetail.size() > 0) {
                    for (final DynamicObject deliveryItem : deliveryDetail) {
                        saleOrderBillIds.add(DynamicObjectUtils.getLong(deliveryItem, "mainbillid"));
                    }
                }
            }
            if (saleOrderBillIds.size() > 0) {
                final DynamicObjectType saleOrderDynType = EntityMetadataCache.getDataEntityType("ocbsoc_saleorder");
                final DynamicObject[] saleOrders = BusinessDataServiceHelper.load(saleOrderBillIds.toArray(), saleOrderDynType);
                // Returns without saving when no order loads.
                if (saleOrders == null || saleOrders.length == 0) {
                    return;
                }
                for (final DynamicObject deliveryRecord : deliverRecords) {
                    final DynamicObjectCollection deliveryDetail = DynamicObjectUtils.getDynamicObjectCollection(deliveryRecord, "deliverydetail");
                    if (deliveryDetail != null && deliveryDetail.size() > 0) {
                        for (final DynamicObject deliveryItem : deliveryDetail) {
                            final long entryId = DynamicObjectUtils.getPkValue(deliveryItem);
                            final long mainBillId = DynamicObjectUtils.getLong(deliveryItem, "mainbillid");
                            final long mainBillEntryId = DynamicObjectUtils.getLong(deliveryItem, "mainbillentryid");
                            // Finds this detail's order by pk; if the order did not load, the
                            // detail is skipped.
                            final DynamicObject saleOrder = Arrays.stream(saleOrders)
                                    .filter(x -> DynamicObjectUtils.getPkValue(x) == mainBillId).findFirst().orElse(null);
                            if (saleOrder != null) {
                                final DynamicObjectCollection itemEntryColl = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "itementry");
                                if (itemEntryColl == null || itemEntryColl.size() == 0) {
                                    continue;
                                }
                                for (final DynamicObject itemEntry : itemEntryColl) {
                                    final DynamicObjectCollection itemSubEntryColl = DynamicObjectUtils.getDynamicObjectCollection(itemEntry, "subentryentity");
                                    if (itemSubEntryColl == null || itemSubEntryColl.size() == 0) {
                                        continue;
                                    }
                                    // The double negation is an any-match: the item entry is
                                    // chosen when one of its subentryentity rows has the pk stored
                                    // in mainbillentryid. The match is therefore made at subentry
                                    // level, not on the item entry's own pk.
                                    if (!itemSubEntryColl.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == mainBillEntryId)) {
                                        final DynamicObjectCollection deliveryEntry = DynamicObjectUtils.getDynamicObjectCollection(itemEntry, "deliverysubentity");
                                        // An item entry without a delivery collection is skipped.
                                        if (deliveryEntry == null) {
                                            continue;
                                        }
                                        // Looking up by deliveryrecordentryid makes the write-back
                                        // repeatable: saving the same record again updates its
                                        // existing row instead of adding a second one. Example:
                                        // detail entry 101 saved twice leaves one row tagged 101
                                        // holding the latest quantities.
                                        DynamicObject deliveryDym = deliveryEntry.stream()
                                                .filter(x -> DynamicObjectUtils.getLong(x, "deliveryrecordentryid") == entryId)
                                                .findFirst().orElse(null);
                                        if (deliveryDym == null) {
                                            deliveryDym = deliveryEntry.addNew();
                                        }
                                        // This is the key the delete plugin uses to remove these
                                        // rows, so it must stay the detail entry's pk.
                                        deliveryDym.set("deliveryrecordentryid", entryId);
                                        deliveryDym.set("deliveryrecordno", DynamicObjectUtils.getString(deliveryRecord, "billno"));
                                        deliveryDym.set("deliverydate", DynamicObjectUtils.getDate(deliveryRecord, "deliverdate"));
                                        // Reference fields are set by pk through the helper, while
                                        // quantities, lot number and dates are copied as plain
                                        // values.
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliveryitem", DynamicObjectUtils.getPkValue(deliveryItem, "item"));
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliverybaseunit", DynamicObjectUtils.getPkValue(deliveryItem, "baseunit"));
                                        deliveryDym.set("deliverbaseqty", DynamicObjectUtils.getBigDecimal(deliveryItem, "deliverbaseqty"));
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliveryunit", DynamicObjectUtils.getPkValue(deliveryItem, "unit"));
                                        deliveryDym.set("deliveryqty", DynamicObjectUtils.getBigDecimal(deliveryItem, "deliverqty"));
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliveryociclot", DynamicObjectUtils.getPkValue(deliveryItem, "ociclot"));
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliveryscmlot", DynamicObjectUtils.getPkValue(deliveryItem, "scmlot"));
                                        deliveryDym.set("deliverylotnumber", DynamicObjectUtils.getString(deliveryItem, "lotnumber"));
                                        deliveryDym.set("deliveryproducedate", DynamicObjectUtils.getDate(deliveryItem, "producedate"));
                                        deliveryDym.set("deliveryexpirydate", DynamicObjectUtils.getDate(deliveryItem, "expirydate"));
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliveryinvorg", DynamicObjectUtils.getPkValue(deliveryItem, "deliverinvorg"));
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliverywarehouse", DynamicObjectUtils.getPkValue(deliveryItem, "deliverwarehouse"));
                                        DynamicObjectUtils.setDynamicObjectLPkValue(deliveryDym, "deliveryorderchannel", DynamicObjectUtils.getPkValue(deliveryItem, "orderchannelid"));
                                    }
                                }
                            }
                        }
                    }
                }
                // All loaded orders are saved together, including any with no matching item entry.
                SaveServiceHelper.save(saleOrders);
            }
        }
    }
}
