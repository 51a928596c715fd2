/*
 * Repairs sales orders in the "G" purchase-sale model. It collects item lines whose approved
 * quantity equals the requested quantity and asks BFTrackerServiceHelper for their target rows. It
 * loads the bills of those rows and, for every target line whose approved and requested quantities
 * differ, records the approved quantity under "srcbillid_srcbillentryid". The map goes to
 * SaleOrderHelper.batchEditSourceOrder, and a returned error message aborts with KDBizException.
 * The base transaction hook runs only at the end, so the early returns when tracking or loading
 * finds nothing skip it.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 *  修复脏数据，当前仅更新接单数量
 */
public class SaleOrderFixDataOp extends OcBaseOperationServicePlugIn {
    /** 记录日志 */
    private static final Log log = LogFactory.getLog(SaleOrderFixDataOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // approveqty and reqqty drive both comparisons below; srcbillid and srcbillentryid build
        // the key of the quantity map.
        fieldKeys.add("pursalemodel");
        fieldKeys.add("itementry");
        fieldKeys.add("approveqty");
        fieldKeys.add("reqqty");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcbillentryid");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();

        // With no data the base hook still runs before returning, unlike the later early returns.
        if (datas == null || datas.length <= 0) {
            super.beginOperationTransaction(e);
            return;
        }
        List<Long> billIds = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        Map<String, BigDecimal> sourceBillNeedChangeQtyMap = new HashMap<>();

        for (DynamicObject data : datas) {
            // Only orders whose pursalemodel is "G" are checked; all others add no ids.
            if ("G".equals(data.getString("pursalemodel"))) {
                //是购销模式
                DynamicObjectCollection itemEntry = data.getDynamicObjectCollection("itementry");
                if (itemEntry == null || itemEntry.isEmpty()) {
                    continue;
                }
                for (DynamicObject entry : itemEntry) {
                    // compareTo compares by value, so 5.00 and 5 count as equal.
                    if (entry.getBigDecimal("approveqty").compareTo(entry.getBigDecimal("reqqty")) == 0) {
                        // Bill ids are deduplicated because one bill can have several matching
                        // lines; entry ids are added once each.
                        if (!billIds.contains(data.getLong("id"))) {
                            billIds.add(data.getLong("id"));
                        }
                        entryIds.add(entry.getLong("id"));
                    }
                }
            }
        }
        // Only lines collected above are traced; if none matched, both arrays are empty.
        List<BFRow> loadRowIds = BFTrackerServiceHelper.loadTargetRowIds("ocbsoc_saleorder", "itementry", billIds.toArray(new Long[billIds.size()]),
                entryIds.toArray(new Long[entryIds.size()]), null);
        if(loadRowIds == null || loadRowIds.isEmpty()){
            return;
        }
        // Bill and entry ids go into separate sets, so an entry id below matches no matter which
        // bill it came from.
        Set<Long> srcBillIds = loadRowIds.stream().map(r -> r.getId().getBillId()).collect(Collectors.toSet());
        Set<Long> srcEntryIds = loadRowIds.stream().map(r -> r.getId().getEntryId()).collect(Collectors.toSet());

        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcBillIds.toArray(), MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder"));

        if (srcBills == null || srcBills.length == 0){
            return;
        }

        for (DynamicObject srcBill : srcBills) {
            DynamicObjectCollection itemEntry = srcBill.getDynamicObjectCollection("itementry");
            for (DynamicObject entry : itemEntry) {
                // Only target lines still showing a mismatch between approved and requested
                // quantity are recorded.
                if(srcEntryIds.contains(entry.get("id")) && entry.getBigDecimal("approveqty").compareTo(entry.getBigDecimal("reqqty")) != 0 ){
                    long sourceBillEntryId = entry.getLong("srcbillentryid");
                    long sourceBillId = entry.getLong("srcbillid");
                    // For example, srcbillid 100 and srcbillentryid 7 give the key "100_7"; a
                    // later line with the same pair overwrites the earlier quantity.
                    sourceBillNeedChangeQtyMap.put(sourceBillId + "_" + sourceBillEntryId,
                            entry.getBigDecimal("approveqty"));
                }
            }
        }

        if (!sourceBillNeedChangeQtyMap.isEmpty()) {
            String errorMsg = SaleOrderHelper.batchEditSourceOrder(sourceBillNeedChangeQtyMap, true);
            // Any non-empty message from the batch edit becomes a KDBizException, so the base hook
            // below is not reached.
            if (StringUtils.isNotNull(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        }
        // The base hook runs only after the source orders were edited without error.
        super.beginOperationTransaction(e);
    }
}
