/*
 * Creates and removes records derived from delivery records: lot masters for detail rows that
 * carry a lot number, serial-number masters for each serial subrow, and one logistic record per
 * delivery record. Each create method first deletes what the same bills produced before, then
 * builds new objects, saves them in one batch, and maps source row ids to the new ids.
 * batchCreateItemLot must run before batchCreateItemSnMainFile, which takes the row-to-lot map,
 * and setDeliveryBillSnMainFile consumes the serial map that follows. The delivery bills
 * themselves are changed only in memory here, so the caller must save them.
 */
package kd.occ.ocbsoc.business.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 收发货记录处理：批号、序列号主档与物流记录的创建和删除。
 */
public class DeliveryRecordHandler {

    /**
     * Stored on every created master as billentity and passed to the delete services, so only
     * masters that came from this bill type are removed.
     */
    private static final String ENTITYID = "ocbsoc_delivery_record";
    /** 批号主档 */
    private static final String LOT = "ococic_lot";
    /** 序列号主档 */
    private static final String SNMAINFILE = "ococic_snmainfile";
    /** 物流记录 */
    private static final String LOGISTIC = "ocbsoc_logisticrecord";

    /**
     * 删除收发货记录的物流记录
     */
    public static void batchDeleteLogisticRecord(List<Long> deliveryIdList) {
        // Removes every logistic record whose billid is in the list; batchCreateLogisticRecord
        // calls this before it recreates records.
        DeleteServiceHelper.delete(LOGISTIC, new QFilter("billid", "in", deliveryIdList).toArray());
    }

    /**
     * 为有批号的明细行创建批号主档并记到行的 ociclot；重新保存时先删除本单已建的批号
     *
     * @return 明细行 id -> 批号主档 id
     */
    public static Map<Object, Object> batchCreateItemLot(List<DynamicObject> deliverList) {
        // Old lots of these bills are deleted through the ococic business service before new ones
        // are built, so saving a bill again replaces its lots instead of adding new ones beside
        // them.
        DispatchServiceHelper.invokeBizService("occ", "ococic", "LotService", "deleteLot", new Object[]{billIds(deliverList), ENTITYID});
        List<DynamicObject> rows = new ArrayList<>();
        List<DynamicObject> lots = new ArrayList<>();
        for (DynamicObject bill : deliverList) {
            for (DynamicObject row : bill.getDynamicObjectCollection("deliverydetail")) {
                // A row with an empty lot number gets no lot and no entry in the returned map.
                if (StringUtils.isNotEmpty(row.getString("lotnumber"))) {
                    DynamicObject lot = newBillObject(LOT, bill, row);
                    lot.set("number", row.getString("lotnumber"));
                    lot.set("producedate", row.getDate("producedate"));
                    lot.set("expirydate", row.getDate("expirydate"));
                    // rows and lots grow together, so index i in one list matches index i in the
                    // other; the loop after the save depends on this pairing.
                    rows.add(row);
                    lots.add(lot);
                }
            }
        }
        SaveServiceHelper.save(lots.toArray(new DynamicObject[0]));
        Map<Object, Object> lotMap = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            // Keys are detail row ids, the same key batchCreateItemSnMainFile uses when it looks
            // up a row's lot.
            lotMap.put(rows.get(i).getPkValue(), lots.get(i).getPkValue());
            // Writes the new lot id onto the delivery row only in memory; the delivery bill must
            // be saved to keep it.
            DynamicObjectUtils.setDynamicObjectLPkValue(rows.get(i), "ociclot", Convert.toLong(lots.get(i).getPkValue()));
        }
        return lotMap;
    }

    /**
     * 为明细行的序列号（分录 snentity 的 snnumber）创建序列号主档，带上行的批号；重新保存时先删除本单已建的序列号
     *
     * @return 序列号分录 id -> 序列号主档 id
     */
    public static Map<Object, Object> batchCreateItemSnMainFile(List<DynamicObject> deliverList, Map<Object, Object> lotMap) {
        // As with lots, earlier serial masters of these bills are deleted first, so saving again
        // replaces them.
        DispatchServiceHelper.invokeBizService("occ", "ococic", "SnMainFileService", "deleteSnMainFile", new Object[]{billIds(deliverList), ENTITYID});
        List<DynamicObject> snRows = new ArrayList<>();
        List<DynamicObject> sns = new ArrayList<>();
        for (DynamicObject bill : deliverList) {
            for (DynamicObject row : bill.getDynamicObjectCollection("deliverydetail")) {
                // Every serial subrow gets a master, with no check on whether its snnumber is
                // filled.
                for (DynamicObject snRow : row.getDynamicObjectCollection("snentity")) {
                    DynamicObject sn = newBillObject(SNMAINFILE, bill, row);
                    sn.set("number", snRow.getString("snnumber"));
                    // The lot is looked up by the parent detail row id, so lotMap should come from
                    // batchCreateItemLot for the same bills.
                    DynamicObjectUtils.setDynamicObjectLPkValue(sn, "lot", Convert.toLong(lotMap.get(row.getPkValue())));
                    snRows.add(snRow);
                    sns.add(sn);
                }
            }
        }
        SaveServiceHelper.save(sns.toArray(new DynamicObject[0]));
        Map<Object, Object> snMap = new HashMap<>();
        // snRows and sns are index-aligned in the same way as rows and lots above.
        for (int i = 0; i < snRows.size(); i++) {
            snMap.put(snRows.get(i).getPkValue(), sns.get(i).getPkValue());
        }
        return snMap;
    }

    /**
     * 把序列号主档记到明细行序列号分录的 snmainfile
     */
    public static void setDeliveryBillSnMainFile(List<DynamicObject> deliverList, Map<Object, Object> snMainMap) {
        for (DynamicObject bill : deliverList) {
            for (DynamicObject row : bill.getDynamicObjectCollection("deliverydetail")) {
                for (DynamicObject snRow : row.getDynamicObjectCollection("snentity")) {
                    // Looks up each serial subrow by its own id, the key batchCreateItemSnMainFile
                    // returned.
                    DynamicObjectUtils.setDynamicObjectLPkValue(snRow, "snmainfile", Convert.toLong(snMainMap.get(snRow.getPkValue())));
                }
            }
        }
    }

    /**
     * 按收发货记录的物流公司和物流单号创建物流记录（先删除本单已建的）；物流单号已被其他记录使用时该记录报错
     */
    public static OperationResult batchCreateLogisticRecord(List<DynamicObject> deliveryList) {
        OperationResult result = new OperationResult();
        // The bills' own earlier logistic records are removed first, so the duplicate check below
        // does not count them.
        batchDeleteLogisticRecord(billIds(deliveryList));
        for (DynamicObject bill : deliveryList) {
            String logisticNo = bill.getString("logisticno");
            // The check counts any stored logistic record with this number. Because each record is
            // saved inside the loop, a second bill in the same batch with the same number fails
            // here.
            if (BusinessDataServiceHelper.load(LOGISTIC, "id", new QFilter("logisticno", "=", logisticNo).toArray()).length > 0) {
                OperateErrorInfo error = new OperateErrorInfo("logisticno", ErrorLevel.Error, bill.getPkValue());
                error.setMessage(String.format(ResManager.loadKDString("物流单号%s已被其他收发货记录使用，物流记录创建失败。",
                        "DeliveryRecordHandler_0", "occ-ocbsoc-business", new Object[0]), logisticNo));
                result.addErrorInfo(error);
                // A failing bill gets only an error entry, and the remaining bills are still
                // processed.
                continue;
            }
            DynamicObject logistic = BusinessDataServiceHelper.newDynamicObject(LOGISTIC);
            logistic.set("billid", bill.getPkValue());
            logistic.set("billno", bill.getString("billno"));
            logistic.set("logisticcomp", bill.get("logisticcomp"));
            logistic.set("logisticno", logisticNo);
            // Saving one record per pass makes it visible to the duplicate check of the next bill.
            SaveServiceHelper.save(new DynamicObject[]{logistic});
        }
        return result;
    }

    private static List<Long> billIds(List<DynamicObject> bills) {
        return bills.stream().map(DynamicObjectUtils::getPkValue).collect(Collectors.toList());
    }

    /**
     * @return 新的主档，记下物料和来源收发货记录及其明细行
     */
    private static DynamicObject newBillObject(String entity, DynamicObject bill, DynamicObject row) {
        // Fields shared by lot and serial masters; the callers add the number and any
        // type-specific fields.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("item", row.get("item"));
        obj.set("billentity", ENTITYID);
        obj.set("billid", bill.getPkValue());
        obj.set("billentryid", row.getPkValue());
        return obj;
    }
}
