/*
 * Applies a signed quantity change for one item and unit across the approved quantities of a set
 * of sale orders. For each data entity, the matching orders are locked with data mutexes, a target
 * quantity is worked out per item row, and the orders are edited in groups of ten row keys. Each
 * group runs in its own new transaction: it moves submitted or audited orders back to saved,
 * rewrites quantities and sub-entry splits, saves, and restores the earlier status. Row keys of
 * the form billId_rowIndex carry the result of the calculation into the edit step. Orders left
 * unchanged are unlocked before editing, and the rest after all groups have run.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.common.ProgressbarHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;

/**
 * @ Description 销售订单批量变更数量操作
 */
public class SaleOrderBatchEditOp extends OcBaseOperationServicePlugIn {

    /**
     * Receives the IOExceptions from the mutex service, which are logged rather than rethrown.
     */
    private final static Log log = LogFactory.getLog(SaleOrderBatchEditOp.class);

    /**
     * Runs the batch edit for each selected entity in turn. A KDBizException from one entity
     * becomes its progress message, so it does not stop the following entities or the base class
     * call. Other exception types still propagate after the progress bar is completed.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                String errorMsg ="";
                try {
                    this.batchEditSaleOrder(data);
                } catch (KDBizException ex){
                    errorMsg = ex.getMessage();
                }finally {
                    // Reached in every case, with an empty message when the entity's edit threw no
                    // KDBizException.
                    ProgressbarHelper.completeProgressBar(getTraceId(),errorMsg);
                }
            }
        }
        super.beginOperationTransaction(e);
    }

    /**
     * @Description 按调配数量批量修改销售订单
    */
    private void batchEditSaleOrder(DynamicObject data) {
        // The header item supplies the id used to narrow the listed orders to those that contain
        // it in an item entry row.
        DynamicObject item = data.getDynamicObject("item");
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        List<Long> orderIds = entryentity.stream().map(r -> r.getLong("orderid")).collect(Collectors.toList());
        if (orderIds == null || orderIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", orderIds);
        filter.and("itementry.itemid", "=", item.getLong("id"));
        DynamicObjectCollection datas = QueryServiceHelper.query("ocbsoc_saleorder", String.join(",", "id", "billno"), filter.toArray());
        if (datas == null || datas.isEmpty()) {
            return;
        }
        List<Long> dataIds = datas.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // If an id occurs more than once, the merge keeps its first bill number instead of
        // throwing on a duplicate key.
        Map<String, String> billNoMap = datas.stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("billno"), (r1, r2) -> r1));
        // 添加互斥锁
        List<Map<String, Object>> mutexData = new ArrayList<>();
        // Locks every matching order before loading it. If any lock is held elsewhere, the locks
        // that were gained are released, and a KDBizException listing the refused bill numbers
        // ends this entity.
        this.createDataMutex(billNoMap, dataIds, mutexData);
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        // Full orders are loaded so that status, item rows and sub-entries are available for the
        // calculation.
        DynamicObject[] saleOrderList = BusinessDataServiceHelper.load(dataIds.toArray(), dataType);
        if (saleOrderList == null || saleOrderList.length == 0) {
            this.releaseDataMutex(dataIds);
            return;
        }
        // Filled by getNeedChangeQtyMap with bills that are submitted or audited and must be moved
        // back to saved before editing.
        List<Long> unSubmitBillIds = new ArrayList<>();
        List<Long> unAuditBillIds = new ArrayList<>();
        Map<String, BigDecimal> needChangeQtyMap;
        try {
            // A failure in the calculation releases every lock before it is rethrown, because the
            // release in the final block further down is not reached yet.
            needChangeQtyMap = this.getNeedChangeQtyMap(saleOrderList, unSubmitBillIds, unAuditBillIds, data);
        } catch (RuntimeException ex) {
            this.releaseDataMutex(dataIds);
            throw ex;
        }
        // An empty map means no row's quantity would change, so every lock is released and the
        // entity fails.
        if (needChangeQtyMap.size() == 0) {
            this.releaseDataMutex(dataIds);
            throw new KDBizException(ResManager.loadKDString("无可调配的单。","SaleOrderBatchEditOp_0","occ-ocbsoc-opplugin",new Object[0]));
        }
        // 提前释放互斥号
        List<Long> changeIds = needChangeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
        // Orders outside the change map are unlocked now. changeIds, taken from the billId part of
        // each key, stay locked until the final block, and may list a bill once per changed row.
        dataIds.removeAll(changeIds);
        this.releaseDataMutex(dataIds);

        // Shared with every executeBatchEdit call. Its content becomes the message of the single
        // exception raised after the loop.
        StringBuilder errorMsg = new StringBuilder();
        try {
            Set<String> key = needChangeQtyMap.keySet();
            List<String> billKeyList = new ArrayList<>(key);
            int  completeCount = 0;
            // Reports zero of key.size() done before any group runs, and again after each group.
            ProgressbarHelper.executeProgressBar(key.size(),completeCount,getTraceId());
            //小于等于10条一组
            if (billKeyList.size()<=10){
                // The status id lists need no filtering here, because getNeedChangeQtyMap has
                // already trimmed them to the bills in the change map.
                this.executeBatchEdit(billKeyList,unSubmitBillIds,unAuditBillIds,needChangeQtyMap,data,errorMsg);
                completeCount = completeCount + billKeyList.size();
                ProgressbarHelper.executeProgressBar(key.size(),completeCount,getTraceId());
            }else {
                int size = billKeyList.size();
                // With a size that is a multiple of ten, the last pass gets an empty sublist, and
                // executeBatchEdit returns immediately for it.
                for (int i = 0; i <= size / 10 ; ++i) {
                    // Example: 23 keys give passes 0 to 2, covering indexes 0–9, 10–19 and 20–22.
                    // endIndex is clamped to size for the last pass.
                    int startIndex = i * 10;
                    int endIndex = (i + 1) * 10;
                    List<String> currentBillKeys = billKeyList.subList(startIndex, endIndex > size ? size : endIndex);
                    List<Long> currentBillIds = currentBillKeys.stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
                    // Each group only changes the status of its own bills, picked from the full
                    // lists by bill id.
                    List<Long> curUnSubmitBillIds = unSubmitBillIds.stream().filter(r -> currentBillIds.contains(r)).collect(Collectors.toList());
                    List<Long> curUnAuditBillIds = unAuditBillIds.stream().filter(r -> currentBillIds.contains(r)).collect(Collectors.toList());
                    this.executeBatchEdit(currentBillKeys,curUnSubmitBillIds,curUnAuditBillIds,needChangeQtyMap,data,errorMsg);
                    completeCount = completeCount + currentBillKeys.size();
                    ProgressbarHelper.executeProgressBar(key.size(),completeCount,getTraceId());
                }
            }
            // Thrown inside the try, so the catch below rewraps it with the localized prefix.
            if (errorMsg.length() > 0) {
                throw new KDBizException(errorMsg.toString());
            }
        } catch (KDBizException e) {
            // Any KDBizException caught here is replaced by a message built from the collected
            // group errors, not from the caught exception's own text.
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("批量修改失败:{0}", "SaleOrderBatchEditOp_3", "occ-ocbsoc-opplugin",
                    new Object[0]), errorMsg.toString()));
        } finally {
            // Runs on success and failure alike, so the changed orders are unlocked whether or not
            // the groups succeeded.
            this.releaseDataMutex(changeIds);
        }


    }

    /**
     * Edits one group of row keys. The status release, the quantity edit and the status restore
     * share one transaction, which any exception marks for rollback.
     */
    private void executeBatchEdit(List<String> billKeyList,List<Long> curUnSubmitBillIds, List<Long> curUnAuditBillIds, Map<String, BigDecimal> needChangeQtyMap,
                                 DynamicObject data,
                                 StringBuilder errorMsg) {
        if (billKeyList == null || billKeyList.size() == 0){
            return;
        }

        // Copies only this group's target quantities, so the edit step sees no keys from other
        // groups.
        Map<String,BigDecimal> curNeedChangeQtyMap = new HashMap<>(billKeyList.size());
        for (String billKey:billKeyList){
            curNeedChangeQtyMap.put(billKey,needChangeQtyMap.get(billKey));
        }
        // requiresNew gives each group its own transaction, so a rollback here does not undo
        // groups that have already been closed.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 释放生效状态
            this.letOrderToSaveStatus(curUnSubmitBillIds, curUnAuditBillIds);
            // 修改销售订单数量
            this.batchEditSaleOrder(curNeedChangeQtyMap, data);
            // 还原生效状态
            this.resetOrderStatus(curUnSubmitBillIds, curUnAuditBillIds);
        } catch (Exception error) {
            txHandle.markRollback();
            // The error is recorded rather than rethrown, so the remaining groups still run. The
            // collected text is raised once all groups have run.
            errorMsg.append(error.getMessage());
        } finally {
            // Closing the handle ends the transaction, which commits unless markRollback was
            // called.
            txHandle.close();
        }
    }

    /**
     * @Description: 释放互斥号
    */
    private void releaseDataMutex(List<Long> changeIds) {
        // Builds the same lock descriptors that were used when locking, so the release matches the
        // held entries. An empty id list yields an empty descriptor list.
        List<Map<String, Object>> changeMutexData = new ArrayList<>();
        this.createMutexInfo(changeIds, changeMutexData);
        try (DataMutex dataMutex = DataMutex.create()){
            dataMutex.batchRelease(changeMutexData);
        } catch (IOException e) {
            log.error(e);
        }

    }

    /**
     * @Description: 添加互斥号
    */
    private void createDataMutex(Map<String, String> billNoMap, List<Long> changeIds, List<Map<String, Object>> mutexData) {
        // With no ids, nothing is locked and nothing is thrown.
        if (changeIds.isEmpty()) {
            return;
        }
        this.createMutexInfo(changeIds, mutexData);
        StringBuilder sb = new StringBuilder();
        try (DataMutex dataMutex = DataMutex.create()){
            // The result maps each data object id to a flag; false means another holder has that
            // order.
            Map<String, Boolean> dataMap = dataMutex.batchrequire(mutexData);
            for (Map.Entry<String, Boolean> mutexItem : dataMap.entrySet()) {
                if (Boolean.FALSE.equals(mutexItem.getValue())) {
                    // Refused entries are dropped from mutexData, so only the locks actually
                    // gained are released below.
                    mutexData.removeIf(r -> r.get("dataObjId").toString().equals(mutexItem.getKey()));
                    sb.append(String.format(ResManager.loadKDString("单据%s:其他人正在编辑该记录，请稍后再试或联系系统管理员。","SaleOrderBatchEditOp_2","occ-ocbsoc-opplugin",new Object[0])
                            ,billNoMap.get(mutexItem.getKey())));
                }
            }
        } catch (IOException e) {
            // If the mutex service throws an IOException, no message is collected, so the method
            // returns without throwing.
            log.error(e);
        }

        // Any refused lock undoes the whole attempt: the gained locks are released, and one
        // exception lists every refused bill number.
        if (sb.length() > 0) {
            try (DataMutex dataMutex = DataMutex.create()){
                dataMutex.batchRelease(mutexData);
            } catch (IOException e) {
                log.error(e);
            }

            throw new KDBizException(ResManager.loadKDString("批量修改失败。","SaleOrderBatchEditOp_1","occ-ocbsoc-opplugin",new Object[0])
                    .concat(sb.toString()));
        }

    }

    /**
     * @Description 构造互斥号数据
    */
    private void createMutexInfo(List<Long> ids, List<Map<String, Object>> mutexData) {
        // Each descriptor locks one sale order for the batchedit operation in the default_netctrl
        // group, with isStrict set. The id is stored as a string, which is what refused keys are
        // compared against in createDataMutex. A null or empty list appends nothing.
        if (ids != null && !ids.isEmpty()) {
            for (Long id : ids) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("dataObjId", id.toString());
                dataMap.put("entityKey", "ocbsoc_saleorder");
                dataMap.put("operationKey", "batchedit");
                dataMap.put("groupId", "default_netctrl");
                dataMap.put("isStrict", true);
                mutexData.add(dataMap);
            }
        }
    }

    /**
     * @Description 批量更新销售订单行
    */
    private void batchEditSaleOrder(Map<String, BigDecimal> needChangeQtyMap, DynamicObject data) {
        // Collects srcBillId_srcEntryId keys with the new quantity for rows that came from another
        // sale order, so that those source rows can be updated before the save.
        Map<String, BigDecimal> sourceBillNeedChangeQtyMap = new HashMap<>();
        List<Long> ids = needChangeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] saleOrderList = BusinessDataServiceHelper.load(ids.toArray(), dataType);
        if (saleOrderList == null || saleOrderList.length == 0) {
            return;
        }
        // A stockOrgId or warehouseId of zero means none was chosen. Together they decide which
        // sub-entries share the new quantity.
        long stockOrgId = data.getLong("stockorg_id");
        long warehouseId = data.getLong("warehouse_id");
        // Money rule results are fetched once for all loaded orders and looked up per order below.
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(saleOrderList);
        for (DynamicObject saleOrder : saleOrderList) {
            long billId = saleOrder.getLong("id");
            OcdbdMoneyRuleResult ruleResult = SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(resultMap, saleOrder);
            // Every key is scanned for each order. Keys of other bills are skipped by the id
            // comparison.
            for (Map.Entry<String, BigDecimal> qtyEntry : needChangeQtyMap.entrySet()) {
                long needChangeBillId = Long.parseLong(qtyEntry.getKey().split("_")[0]);
                int needChangeRowId = Integer.parseInt(qtyEntry.getKey().split("_")[1]);
                if (billId == needChangeBillId) {
                    DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
                    // The row part of the key is the zero-based position in itementry recorded
                    // when the quantities were computed, so the entry order must match that load.
                    DynamicObject entry = itemEntry.get(needChangeRowId);
                    // Only an edited row that is itself sourced from a sale order records its
                    // source entry key.
                    if ("ocbsoc_saleorder".equalsIgnoreCase(DynamicObjectUtils.getStrPkValue(entry, "srcbillentity"))) {
                        long sourceBillEntryId = entry.getLong("srcbillentryid");
                        long sourceBillId = entry.getLong("srcbillid");
                        sourceBillNeedChangeQtyMap.put(sourceBillId + "_" + sourceBillEntryId, qtyEntry.getValue());
                    }

                    // Created for each changed row around its order. Its calls below recompute
                    // quantities and amounts from the new approved quantity and the rewritten
                    // sub-entries.
                    SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(saleOrder);
                    entry.set("approveqty", qtyEntry.getValue());
                    DynamicObjectCollection subEntryList = entry.getDynamicObjectCollection("subentryentity");
                    if (subEntryList != null && !subEntryList.isEmpty()) {
                        //未指定库存组织
                        if (stockOrgId == 0) {
                            // Without a stock organisation, all sub-entries share the new total in
                            // proportion to their current quantities. Example: 10 over [1,1,1]
                            // gives [4,3,3].
                            List<BigDecimal> oldSubQty = subEntryList.stream().map(r -> r.getBigDecimal("sub_qty")).collect(Collectors.toList());
                            BigDecimal newSumQty = qtyEntry.getValue();
                            List<BigDecimal> newSubQty = this.divideEqually(newSumQty, oldSubQty);
                            AtomicInteger atomic = new AtomicInteger();
                            for (DynamicObject subEntry : subEntryList) {
                                // The counter walks the sub-entries in the same order as
                                // oldSubQty, so index picks the matching share.
                                int index = atomic.getAndIncrement();
                                //数量为零或未变化就跳过
                                if (subEntry.getBigDecimal("sub_qty").compareTo(BigDecimal.ZERO) == 0
                                        || subEntry.getBigDecimal("sub_qty").compareTo(newSubQty.get(index)) == 0) {
                                    continue;
                                }
                                subEntry.set("sub_qty", newSubQty.get(index));
                                saleOrderAlgo.calQtysBySubQty(subEntry);
                            }
                        } else {
                            // With a stock organisation, only sub-entries of that organisation
                            // share the new total, and only those of the warehouse when one is
                            // set. The counter below advances only on those same sub-entries,
                            // which keeps index aligned with this filtered list.
                            List<BigDecimal> oldSubQty = subEntryList.stream().filter(r -> r.getLong("sub_stockorgid_id") == stockOrgId
                                            && (warehouseId == 0 || warehouseId != 0 && r.getLong("sub_warehouseid_id") == warehouseId))
                                    .map(r -> r.getBigDecimal("sub_qty")).collect(Collectors.toList());
                            BigDecimal newSumQty = qtyEntry.getValue();
                            List<BigDecimal> newSubQty = this.divideEqually(newSumQty, oldSubQty);
                            AtomicInteger atomic = new AtomicInteger();
                            for (DynamicObject subEntry : subEntryList) {
                                if (subEntry.getLong("sub_stockorgid_id") == stockOrgId && (warehouseId == 0 || warehouseId != 0 && subEntry.getLong("sub_warehouseid_id") == warehouseId)) {
                                    int index = atomic.getAndIncrement();
                                    //数量为零或未变化就跳过
                                    if (subEntry.getBigDecimal("sub_qty").compareTo(BigDecimal.ZERO) == 0
                                            || subEntry.getBigDecimal("sub_qty").compareTo(newSubQty.get(index)) == 0) {
                                        continue;
                                    }
                                    subEntry.set("sub_qty", newSubQty.get(index));
                                    saleOrderAlgo.calQtysBySubQty(subEntry);
                                }
                            }
                        }
                    }

                    saleOrderAlgo.calQtysByApproveQty(needChangeRowId);
                    saleOrderAlgo.calByQty(needChangeRowId);
                    saleOrderAlgo.calStandardAmount(needChangeRowId);
                    SaleOrderHelper.editCombEntry(saleOrder, needChangeRowId, saleOrderAlgo);
                    saleOrderAlgo.calTotalFields();

                    // Receipt entries are rebuilt from the order's money rule result after the
                    // totals change.
                    SaleOrderHelper.setRecEntry(saleOrder, ruleResult);
                    saleOrder.set("sumrecamount", BigDecimal.ZERO);
                }
            }

        }

        // Source orders are updated before the save. Any error text aborts this group, and its
        // transaction is rolled back.
        if (!sourceBillNeedChangeQtyMap.isEmpty()) {
            String errorMsg = SaleOrderHelper.batchEditSourceOrder(sourceBillNeedChangeQtyMap, true);
            if (StringUtils.isNotNull(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        }

        // The save runs with validation and automatic promotion skipped, so the recalculated rows
        // are stored as computed. A failed save throws with the collected error info.
        OperateOption ignoreMutexOp = OperateOption.create();
        ignoreMutexOp.setVariableValue("ignoreValidation", "true");
        ignoreMutexOp.setVariableValue("ignoreautopromotion","true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", saleOrderList, ignoreMutexOp);
        if (!saveResult.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(saveResult));
        }
    }

    /**
     * 等量分配
     * @param newSumQty 需要分配的总数
     * @param oldSubQty 被分配的数量
     * @return 分配后数量
     */
    private List<BigDecimal> divideEqually(BigDecimal newSumQty, List<BigDecimal> oldSubQty) {
        // 得出原来单子的所有的数量，匹配总数变更量，得出不一致的
        BigDecimal oldSumQty = oldSubQty.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // When old and new totals already agree, the same list instance is returned, and the
        // caller then skips every row because nothing differs.
        if (newSumQty.compareTo(oldSumQty) == 0) {
            return oldSubQty;
        }
        // Each nonzero share is newSum × old / oldSum, rounded HALF_UP to a whole number. Zero
        // rows stay zero and are left out of totalNew. Example: 10 over [1,1,1] gives 3.33 → 3
        // each, so totalNew is 9.
        BigDecimal totalNew = BigDecimal.ZERO;
        List<BigDecimal> newSubQty = new ArrayList<>(oldSubQty.size());
        for (BigDecimal oldQty : oldSubQty) {
            BigDecimal newQty = BigDecimal.ZERO;
            if (oldQty.compareTo(BigDecimal.ZERO) != 0) {
                newQty = newSumQty.multiply(oldQty).divide(oldSumQty, 0, RoundingMode.HALF_UP);
                totalNew = totalNew.add(newQty);
            }
            newSubQty.add(newQty);
        }

        // If the rounded shares already add up to the target, they are returned unchanged.
        if (totalNew.compareTo(newSumQty) == 0) {
            return newSubQty;
        }
        // One correction pass moves each nonzero share by at most one unit toward closing the gap.
        // Continuing the example, the first share becomes 4 and totalNew 10, while the rest stay
        // 3, giving [4,3,3]. Shares that rounded to zero are not touched.
        List<BigDecimal> newQtyList = new ArrayList<>(oldSubQty.size());

        for (BigDecimal oldQty : newSubQty) {
            if (oldQty.compareTo(BigDecimal.ZERO) != 0) {
                if (totalNew.compareTo(newSumQty) > 0) {
                    totalNew = totalNew.subtract(BigDecimal.ONE);
                    oldQty = oldQty.subtract(BigDecimal.ONE);
                }
                if (totalNew.compareTo(newSumQty) < 0) {
                    totalNew = totalNew.add(BigDecimal.ONE);
                    oldQty = oldQty.add(BigDecimal.ONE);
                }
            }
            newQtyList.add(oldQty);
        }
        return newQtyList;
    }

    /**
     * @Description 还原订单的提交、审核状态
    */
    private void resetOrderStatus(List<Long> unSubmitBillIds, List<Long> unAuditBillIds) {
        // Every bill that was submitted or audited is submitted again, and then the formerly
        // audited ones are audited. Audited bills go through submit first because
        // letOrderToSaveStatus brought them back to the saved status.
        OperateOption ignoreMutexOp = OperateOption.create();
        ignoreMutexOp.setVariableValue("ignoreValidation", "true");
        ignoreMutexOp.setVariableValue("ignoreautopromotion","true");
        if (!unSubmitBillIds.isEmpty() || !unAuditBillIds.isEmpty()) {
            // addAll changes the caller's list. In the single-group path this is the list held by
            // batchEditSaleOrder, which is not read again afterwards.
            unSubmitBillIds.addAll(unAuditBillIds);
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ocbsoc_saleorder", unSubmitBillIds.toArray(), ignoreMutexOp);
            if (!submitResult.isSuccess()) {
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(submitResult));
            }
        }

        if (!unAuditBillIds.isEmpty()) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ocbsoc_saleorder", unAuditBillIds.toArray(), ignoreMutexOp);
            if (!auditResult.isSuccess()) {
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(auditResult));
            }
        }

    }

    /**
     * @Description 修改前如果已经提交和审核需要变为保存状态
    */
    private void letOrderToSaveStatus(List<Long> unSubmitBillIds, List<Long> unAuditBillIds) {
        // Unlike resetOrderStatus, only ignoreValidation is set here. Either failure throws, which
        // rolls back the group transaction opened by executeBatchEdit.
        OperateOption ignoreMutexOp = OperateOption.create();
        ignoreMutexOp.setVariableValue("ignoreValidation", "true");
        if (!unSubmitBillIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "ocbsoc_saleorder", unSubmitBillIds.toArray(), ignoreMutexOp);
            if (!result.isSuccess()) {
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
            }
        }

        if (!unAuditBillIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ocbsoc_saleorder", unAuditBillIds.toArray(), ignoreMutexOp);
            if (!result.isSuccess()) {
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
            }
        }

    }

    /**
     * @Description: 获取每个销售订单需要变更的量
    */
    private Map<String, BigDecimal> getNeedChangeQtyMap(DynamicObject[] saleOrderList, List<Long> unSubmitBillIds, List<Long> unAuditBillIds, DynamicObject data) {
        // changevalue is signed: zero or negative takes the reduction branch, positive the
        // increase branch. value is its magnitude and feeds the ratios.
        BigDecimal changeValue = data.getBigDecimal("changevalue");
        BigDecimal value = changeValue.abs();
        BigDecimal actualChangeTotalQty = BigDecimal.ZERO;
        // Key and old quantity of the largest eligible row. The increase branch puts any rounding
        // remainder on this row.
        String maxChangeKey = "";
        BigDecimal maxQty = BigDecimal.ZERO;
        // billTotalQty sums the rows of adjustable orders and billTotalUnableQty the rows of the
        // other orders. Each is the base of its own ratio below.
        BigDecimal billTotalQty = BigDecimal.ZERO;
        BigDecimal billTotalUnableQty = BigDecimal.ZERO;
        Map<String, BigDecimal> needChangeQtyMap = new HashMap<>();
        // 选中商品ID
        long itemId = data.getLong("item_id");
        // 选中商品单位ID
        long unitId = data.getLong("unit_id");
        // 库存组织ID
        long stockOrgId = data.getLong("stockorg_id");
        // 仓库ID
        long warehouseId = data.getLong("warehouse_id");
        // 不可参与调配数量
        BigDecimal unableqty = data.getBigDecimal("unableqty");
        // 变更总数量
        BigDecimal changeqty = data.getBigDecimal("changeqty");
        // 机动数量
        BigDecimal unableChangeValue = changeqty.subtract(unableqty).compareTo(BigDecimal.ZERO) < 0 ? changeqty.subtract(unableqty)
                .abs() : BigDecimal.ZERO;
        // unableChangeValue, computed above, is how far changeqty falls below unableqty, or zero
        // otherwise; e.g. changeqty 80 and unableqty 100 give 20. changeQtyMap will hold only keys
        // whose quantity actually changes, and it is what the method returns.
        Map<String, BigDecimal> changeQtyMap = new HashMap<>();
        // 记录可以修改订单数量为0的数组
        List<String> canOrderEditKeys = new ArrayList<>();

        // First pass: finds the eligible rows and puts their current quantities in
        // needChangeQtyMap. It also sums the totals, finds the largest row and records submitted
        // or audited orders.
        for (DynamicObject saleOrder : saleOrderList) {
            // 取出商品信息
            DynamicObjectCollection itemEntryEntity = saleOrder.getDynamicObjectCollection("itementry");
            if (itemEntryEntity != null) {
                // 当前单据是否满足修改订单数量的条件。
                boolean isCanEdit = this.checkCanEditOrder(saleOrder);
                // rowId counts every item row, matching or not, so it is the row's position in
                // itementry. isCanEdit comes from the order's iscontrolorderqty flag.
                AtomicInteger index = new AtomicInteger();
                for (DynamicObject itemEntry : itemEntryEntity) {
                    int rowId = index.getAndIncrement();
                    // A row is eligible when it is not part of a combination, does not join a
                    // promotion, and has the selected item and unit.
                    if (itemEntry.getLong("combinationid_id") == 0
                            && !itemEntry.getBoolean("isjoinpromotion")
                            && itemEntry.getLong("itemid_id") == itemId
                            && itemEntry.getLong("unit_id") == unitId) {
                        // 如果库存组织不是空
                        if (stockOrgId != 0) {
                            // 取出商品分录，根据库存组织去获取分配数量
                            DynamicObjectCollection subEntryEntity = itemEntry.getDynamicObjectCollection("subentryentity");
                            // With a stock organisation, a row's quantity is the sum of its
                            // matching sub-entries. Orders that are not adjustable take part only
                            // when changeqty is below unableqty.
                            if (subEntryEntity != null && !subEntryEntity.isEmpty()) {
                                for (DynamicObject subEntry : subEntryEntity) {
                                    // 库存组织匹配，仓库为空或匹配，且当前单据允许参与调配
                                    if (subEntry.getLong("sub_stockorgid_id") == stockOrgId
                                            && (warehouseId == 0 || warehouseId != 0 && subEntry.getLong("sub_warehouseid_id") == warehouseId)
                                            && !(!isCanEdit && changeqty.compareTo(unableqty) >= 0)) {
                                        BigDecimal qty = subEntry.getBigDecimal("sub_qty");
                                        String changeKey = saleOrder.getLong("id") + "_" + rowId;
                                        // When several sub-rows of one item row match, the key
                                        // holds their sum, the row's quantity to be changed.
                                        BigDecimal rowQty = needChangeQtyMap.getOrDefault(changeKey, BigDecimal.ZERO).add(qty);
                                        // 可参与调配的单据
                                        if (isCanEdit) {
                                            // 记录数量最大的行
                                            if (changeqty.compareTo(unableqty) >= 0 && maxQty.compareTo(rowQty) < 0) {
                                                maxQty = rowQty;
                                                maxChangeKey = changeKey;
                                            }
                                            // Can receive the same key once per matching
                                            // sub-entry; the list is only used for contains
                                            // checks. Among adjustable rows, the largest row is
                                            // tracked only when changeqty is at least unableqty.
                                            canOrderEditKeys.add(changeKey);
                                            billTotalQty = billTotalQty.add(qty);
                                        } else {
                                            // 不可参与调配的单据跟着变
                                            if (maxQty.compareTo(rowQty) < 0) {
                                                maxQty = rowQty;
                                                maxChangeKey = changeKey;
                                            }
                                            billTotalUnableQty = billTotalUnableQty.add(qty);
                                        }
                                        needChangeQtyMap.put(changeKey, rowQty);
                                        // Called per matching sub-entry, so the same order id can
                                        // be added to the status lists more than once.
                                        this.findSubmitAuditSaleOrder(saleOrder, unSubmitBillIds, unAuditBillIds);
                                    }
                                }
                            }
                        } else if (isCanEdit || changeqty.compareTo(unableqty) < 0) {
                            // 不指定库存组织，就直接取出商品分录分配的数量，如果是可以修改确认的单或者不可修改确认但是其数量和已经小于不可调配数量
                            BigDecimal qty = itemEntry.getBigDecimal("approveqty");
                            // Without a stock organisation, the row's approveqty is used as is.
                            String changeKey = saleOrder.getLong("id") + "_" + rowId;
                            // 可参与调配的单据
                            if (isCanEdit) {
                                if (changeqty.compareTo(unableqty) >= 0 && maxQty.compareTo(qty) < 0) {
                                    maxQty = qty;
                                    maxChangeKey = changeKey;
                                }
                                canOrderEditKeys.add(changeKey);
                                billTotalQty = billTotalQty.add(qty);
                            } else {
                                // 不可参与调配的单据跟着变
                                if (maxQty.compareTo(qty) < 0) {
                                    maxQty = qty;
                                    maxChangeKey = changeKey;
                                }
                                billTotalUnableQty = billTotalUnableQty.add(qty);
                            }
                            // 满足条件的单据数量集合
                            needChangeQtyMap.put(changeKey, qty);
                            this.findSubmitAuditSaleOrder(saleOrder, unSubmitBillIds, unAuditBillIds);
                        }
                    }
                }
            }
        }

        // No eligible row: the empty map makes the caller fail the entity.
        if (needChangeQtyMap.size() == 0) {
            return needChangeQtyMap;
        }

        // Second pass: replaces each value in needChangeQtyMap with its proportional new quantity.
        // Keys that moved in the requested direction are copied into changeQtyMap, and their moves
        // are summed as the actual change.
        for (Map.Entry<String,BigDecimal> qtyEntry : needChangeQtyMap.entrySet()) {
            String changeKey = qtyEntry.getKey();
            BigDecimal oldQty = qtyEntry.getValue();
            BigDecimal newQty = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(changeValue) >= 0) {
                // When the requested total is at or below the non-adjustable quantity, adjustable
                // rows go to zero, and non-adjustable rows give up unableChangeValue in
                // proportion. Example: 20 over billTotalUnableQty 200 gives 0.10, so a row of 50
                // becomes 45.
                if (unableqty.compareTo(changeqty) >= 0) {
                    if (canOrderEditKeys.contains(changeKey)) {
                        newQty = BigDecimal.ZERO;
                    } else {
                        newQty = oldQty.multiply(BigDecimal.ONE.subtract(unableChangeValue.divide(billTotalUnableQty, 2, RoundingMode.HALF_DOWN)));
                    }
                } else {
                    // Example: value 10, billTotalQty 30 gives a ratio of 0.33 at two decimals, so
                    // a row of 40 becomes 26.80. The following rounding UP, away from zero,
                    // turns that into 27. Rounding therefore never reduces a row by more than its
                    // proportional share.
                    newQty = oldQty.multiply(BigDecimal.ONE.subtract(value.divide(billTotalQty, 2, RoundingMode.HALF_DOWN)));
                }

                // Reduced quantities are rounded away from zero to a whole number and then
                // truncated to an int.
                newQty = new BigDecimal(newQty.setScale(0, RoundingMode.UP).intValue());
                // Rows that did not drop, for example because rounding brought them back to the
                // old value, are left out of changeQtyMap.
                if (oldQty.subtract(newQty).compareTo(BigDecimal.ZERO) > 0) {
                    actualChangeTotalQty = actualChangeTotalQty.add(oldQty.subtract(newQty));
                    changeQtyMap.put(changeKey, newQty);
                }
            }

            if (BigDecimal.ZERO.compareTo(changeValue) < 0) {
                // Example: value 10, billTotalQty 100 gives a ratio of 0.10, so a row of 40
                // becomes 44. The increase is rounded HALF_UP to whole units.
                newQty = oldQty.add(oldQty.multiply(value.divide(billTotalQty, 2, RoundingMode.HALF_DOWN)));
                newQty = new BigDecimal(newQty.setScale(0, RoundingMode.HALF_UP).intValue());
                // Only rows that actually grew are kept and counted.
                if (newQty.subtract(oldQty).compareTo(BigDecimal.ZERO) > 0) {
                    actualChangeTotalQty = actualChangeTotalQty.add(newQty.subtract(oldQty));
                    changeQtyMap.put(changeKey, newQty);
                }
            }

            // needChangeQtyMap now holds the new quantities, which the reconciliation below sorts
            // and adjusts.
            qtyEntry.setValue(newQty);
        }

        // 实际变更量与目标变更量不一致时补足差额
        if (actualChangeTotalQty.compareTo(changeValue.abs()) != 0 && needChangeQtyMap.size() > 0) {
            // Example with all rows adjustable, a reduction of 5 and rows 40, 30, 30: the ratio
            // 0.05 gives 38, 29, 29, an actual change of 4. The difference of 1 lowers one of the
            // 29 rows to 28, for a total of 5.
            if (BigDecimal.ZERO.compareTo(changeValue) > 0) {
                BigDecimal difference = value.subtract(actualChangeTotalQty);
                List<Map.Entry<String, BigDecimal>> sortList = new ArrayList<>(needChangeQtyMap.entrySet());
                // The shortfall is taken one unit at a time from rows in ascending order of new
                // quantity. A row is only reduced, and the shortfall only counted down, if its
                // value is still at least 1. A negative difference, meaning the rows were
                // over-reduced, is used up entirely on the first such row.
                sortList.sort((o1, o2) -> o1.getValue().compareTo(o2.getValue()));
                for (Map.Entry<String, BigDecimal> entry : sortList) {
                    if (difference.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    // Rows already in changeQtyMap are lowered there. A row that has not changed
                    // yet is added with its new quantity minus the step, so it becomes a changed
                    // row.
                    if (changeQtyMap.containsKey(entry.getKey()) && changeQtyMap.get(entry.getKey()).compareTo(BigDecimal.ONE) >= 0) {
                        changeQtyMap.put(entry.getKey(), changeQtyMap.get(entry.getKey()).subtract(difference.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : difference));
                    } else if (needChangeQtyMap.get(entry.getKey()).compareTo(BigDecimal.ONE) >= 0) {
                        changeQtyMap.put(entry.getKey(), needChangeQtyMap.get(entry.getKey()).subtract(difference.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : difference));
                    } else {
                        continue;
                    }

                    // The step is one unit, or the whole remaining difference when that is at most
                    // one.
                    difference = difference.subtract(difference.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : difference);
                }
            }

            if (BigDecimal.ZERO.compareTo(changeValue) < 0) {
                // The whole remainder of an increase goes on the largest row. Example: +5 over
                // rows 33, 33, 34 with billTotalQty 100 gives the ratio 0.05 and new rows 35, 35,
                // 36, an actual change of 6, so the 34 row becomes 36 − 1 = 35.
                needChangeQtyMap.put(maxChangeKey, needChangeQtyMap.get(maxChangeKey).add(value.subtract(actualChangeTotalQty)));
                // The largest row stays changed only if it still ends above its old quantity
                // maxQty; otherwise it is dropped from the result.
                if (needChangeQtyMap.get(maxChangeKey).subtract(maxQty).compareTo(BigDecimal.ZERO) > 0) {
                    changeQtyMap.put(maxChangeKey, needChangeQtyMap.get(maxChangeKey));
                } else {
                    changeQtyMap.remove(maxChangeKey);
                }
            }
        }

        // An empty result is returned with the status lists untrimmed, and the caller then fails
        // the entity.
        if (changeQtyMap.size() == 0) {
            return changeQtyMap;
        }

        List<Long> changeIds = changeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
        // The status lists are trimmed to bills with a changed row, so only those bills are
        // unsubmitted, unaudited and restored.
        unSubmitBillIds.removeIf(r -> !changeIds.contains(r));
        unAuditBillIds.removeIf(r -> !changeIds.contains(r));
        return changeQtyMap;
    }

    /**
     * Sorts an order into the unsubmit or unaudit list by comparing billstatus with the Status
     * values. Any other status adds nothing.
     */
    private void findSubmitAuditSaleOrder(DynamicObject saleOrder, List<Long> unSubmitBillIds, List<Long> unAuditBillIds) {
        if (Status.SUBMITED.toString().equals(saleOrder.getString("billstatus"))) {
            unSubmitBillIds.add(saleOrder.getLong("id"));
        }

        if (Status.AUDITED.toString().equals(saleOrder.getString("billstatus"))) {
            unAuditBillIds.add(saleOrder.getLong("id"));
        }

    }

    /**
     * @Description: 核查是否可以修改订单
    */
    private boolean checkCanEditOrder(DynamicObject saleOrder) {
        // True marks an order whose rows share the change. False marks one that takes part only
        // when changeqty is below unableqty.
        if (!saleOrder.getBoolean("iscontrolorderqty")) {
            return false;
        }
        return true;
    }

    private String getTraceId() {
        // The trace id ties the progress bar updates to the running operation. Without it, an
        // empty id is passed.
        if(this.operateOption.containsVariable("traceid")) {
            return this.operateOption.getVariableValue("traceid");
        }
        return "";
    }
}
