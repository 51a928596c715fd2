/*
 * Prepares sales orders inside the save transaction and then links promotion rows to the saved
 * order rows. Before the save, setSaleOrderUuid records each order in a unique table and drops
 * orders whose uuid is already recorded. The orders that remain get a rebate account type. Unless
 * the save comes from a mobile submit, they then go through inventory matching, promotion
 * matching, price fetching and the low-price check on import, sub-plan row sync, quantity totals
 * and reserve records. After the save, promotion rows that hold a row sequence number are
 * rewritten to the matching order row's key.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceBotp;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForOperation;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;
import kd.occ.ocbsoc.opplugin.saleorder.validator.SaleOrderOpValidator;

public class SaleOrderSaveOp extends OcBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the order fields read later by this plug-in, so they are loaded into the data
        // packages before the operation runs.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorLis());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Order-level checks run in SaleOrderSaveOp's validator before beginOperationTransaction
        // sees the orders.
        e.addValidator(new SaleOrderOpValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Runs before the message switch below, so a failure in the promotion link update fails
        // the operation.
        saveOrderEntryId(e.getDataEntities());

        // The caller can pass notShowSaveMessage to hide the success prompt; on failure the
        // message is shown as usual.
        if (getOperationResult().isSuccess() && operateOption.containsVariable("notShowSaveMessage")) {
            getOperationResult().setShowMessage(false);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The duplicate-submit filter runs first, so every later step only touches orders whose
        // uuid was recorded without a duplicate-key failure.
        List<DynamicObject> successDynObjList = setSaleOrderUuid(e.getDataEntities());
        e.setDataEntities(successDynObjList.toArray(new DynamicObject[successDynObjList.size()]));

        DynamicObject[] saleOrderDynObjs = e.getDataEntities();
        // Every order may have been dropped as a duplicate, which leaves nothing to prepare.
        if (CommonUtils.isNull(saleOrderDynObjs)) {
            return;
        }
        // 重新分配账户
        for (DynamicObject orderDynObj : saleOrderDynObjs) {
            // A supplyrelation of "A" gives rebate account type "A"; any other value, null
            // included, gives "B".
            if ("A".equals(orderDynObj.getString("supplyrelation"))) {
                orderDynObj.set("rebateaccounttype", "A");
            } else {
                orderDynObj.set("rebateaccounttype", "B");
            }
        }

        boolean isFromMobileSubmit = operateOption.containsVariable("isfrommobilesubmit");
        // A mobile submit stops here, so it skips inventory, promotion, price, quantity and
        // reserve handling, but keeps the uuid filter and rebate account type.
        if (isFromMobileSubmit) {
            return;
        }

        // Only orders with no sub-plan rows are picked; with the resetsubentry option, draft
        // orders have their sub-plan rows cleared here first, so they are always picked.
        DynamicObject[] orderDynObjs = getMatchInventoryBillDynObjs(saleOrderDynObjs);
        if (!CommonUtils.isNull(orderDynObjs)) {
            // 匹配库存
            SaleOrderBusinessHelper.matchInventoryByBill(orderDynObjs);
        }
        // Promotion matching runs once per order unless the caller sets ignoreautopromotion.
        if (!operateOption.containsVariable("ignoreautopromotion")) {
            // 匹配促销
            for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
                SaleOrderMatchPromotionForOperation matchPromotion = new SaleOrderMatchPromotionForOperation(saleOrderDynObj);
                matchPromotion.matchPromotion();
            }
        }
        // Imported orders have their prices fetched and checked against the lowest price; other
        // orders instead have invalid sub-plan rows removed from the orders that went through
        // inventory matching.
        boolean isImport = getOption().containsVariable("importtype");
        if (isImport) {
            // 获取含税单价和最低限价
            fetchPriceByImportBill(saleOrderDynObjs);
            // 验证最低限价
            verifyLowPriceCheck(e, saleOrderDynObjs);
        } else {
            // 子计划行存在库存组织为空时清空子计划行
            clearSubPlanEntryColl(orderDynObjs);
        }

        // Runs for all prepared orders, after inventory and promotion matching, so sub-plan rows
        // and header totals reflect their results.
        calQtysBySubQty(saleOrderDynObjs);
        // 构建预留记录
        SaleOrderBusinessHelper.createReserveEntryColl(saleOrderDynObjs);
    }

    /**
     * 获取含税单价和最低限价
     *
     * @param saleOrderDynObjs DynamicObject[] 销售订单数据包集合
     */
    private void fetchPriceByImportBill(DynamicObject[] saleOrderDynObjs) {
        // 用于获取含税单价
        List<PriceFetchParam> priceParamsList = new ArrayList<>(32);
        // 用于获取最低限价
        List<PriceFetchParam> lowestPriceParamsList = new ArrayList<>(32);
        // Each order gets its own group number, starting at 1; it is only put on the request when
        // merged price fetching is on.
        int groupNo = 1;
        for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
            DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : saleOrderEntryColl) {
                BigDecimal taxPrice = entryDynObj.getBigDecimal("taxprice");
                BigDecimal lowestPrice = entryDynObj.getBigDecimal("lowestprice");

                // 无组合父行的明细
                if (entryDynObj.getLong("combineparentid") == 0) {
                    // seq从1开始，行下标从0开始，故减1
                    int rowIndex = entryDynObj.getInt("seq") - 1;
                    // A row with no positive tax price is queued for a full price fetch. A row
                    // with a positive tax price but no positive lowest price is queued only for
                    // its lowest price. A row with both prices positive is not queued.
                    if (taxPrice.compareTo(BigDecimal.ZERO) <= 0) {
                        SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                        PriceFetchParam priceFetchParam = fetchTaxPriceBotp.builderPriceFetchParam(rowIndex);
                        // The group number is part of the parameter's unique key, so
                        // setLowestPriceByPriceFetchResult must number the orders the same way to
                        // find the results.
                        if (SysParamsUtil.isMerGetPrice()) {
                            priceFetchParam.setGroupNo(groupNo);
                        }

                        priceParamsList.add(priceFetchParam);
                    } else if (taxPrice.compareTo(BigDecimal.ZERO) > 0 && lowestPrice.compareTo(BigDecimal.ZERO) <= 0) {
                        // 含税单价大于0且最低限价小于等于0
                        SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                        PriceFetchParam priceFetchParam = fetchTaxPriceBotp.builderPriceFetchParam(rowIndex);
                        if (SysParamsUtil.isMerGetPrice()) {
                            priceFetchParam.setGroupNo(groupNo);
                        }
                        lowestPriceParamsList.add(priceFetchParam);
                    }
                }
            }
            // Example: in the second order every queued row carries group 2 when merging is on.
            groupNo++;
        }

        // 根据取价结果设置含税单价和最低限价
        SaleOrderBusinessHelper.setTaxPriceByPriceFetchResult(saleOrderDynObjs, priceParamsList);
        // Lowest prices are written after tax prices, using the separate request list.
        setLowestPriceByPriceFetchResult(saleOrderDynObjs, lowestPriceParamsList);
    }

    /**
     * 获取最低限价
     *
     * @param saleOrderDynObjs DynamicObject[] 销售订单包集合参数
     * @param paramsList       List<PriceFetchParam> 价格参数集合
     * @return DynamicObject[] 处理后的销售订单包集合
     */
    private DynamicObject[] setLowestPriceByPriceFetchResult(DynamicObject[] saleOrderDynObjs, List<PriceFetchParam> paramsList) {
        // No row needed a lowest price, so no price service call is made.
        if (CommonUtils.isNull(paramsList)) {
            return saleOrderDynObjs;
        }

        // 批量取价，是否按GroupNo分组由SysParamsUtil.isMerGetPrice()控制
        Map<String, PriceFetchResult> resultMap = PriceServiceUtil.batchGetItemPrice(paramsList);

        if (CommonUtils.isNull(resultMap)) {
            return saleOrderDynObjs;
        }

        // The request parameters are rebuilt with the same row index and group numbering as in
        // fetchPriceByImportBill, so getParamUniKey gives the keys the batch result map uses.
        int groupNo = 1;
        boolean isMerge = SysParamsUtil.isMerGetPrice();
        for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
            DynamicObjectCollection saleOrderEntryColl = saleOrderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : saleOrderEntryColl) {
                if (entryDynObj.getLong("combineparentid") > 0) {
                    // 跳过有组合父行的明细
                    continue;
                }

                SaleOrderFetchTaxPriceBotp fetchTaxPriceBotp = new SaleOrderFetchTaxPriceBotp(saleOrderDynObj);
                int rowIndex = entryDynObj.getInt("seq") - 1;
                PriceFetchParam priceFetchParam = fetchTaxPriceBotp.builderPriceFetchParam(rowIndex);
                if (isMerge) {
                    priceFetchParam.setGroupNo(groupNo);
                }

                // Every non-child row is looked up, but only rows that were requested find a
                // result; rows without a result keep their lowest price.
                PriceFetchResult priceFetchResult = resultMap.get(priceFetchParam.getParamUniKey());
                if (priceFetchResult != null) {
                    entryDynObj.set("lowestprice", priceFetchResult.getLowestPrice());
                }
            }
            groupNo++;
        }

        return saleOrderDynObjs;
    }

    /**
     * 判断含税单价和最低限价的大小，低于最低限价的单据从操作数据中移除
     *
     * @param e                BeginOperationTransactionArgs实例
     * @param saleOrderDynObjs 销售订单数据包集合
     */
    private void verifyLowPriceCheck(BeginOperationTransactionArgs e, DynamicObject[] saleOrderDynObjs) {
        String lowPriceCheck = SysParamsUtil.isLowPriceCheck();
        // The check only acts when the low-price parameter is "2"; any other value lets every
        // order through unchanged.
        if ("2".equals(lowPriceCheck)) {
            List<DynamicObject> dynObjList = new ArrayList<>(saleOrderDynObjs.length);
            for (DynamicObject billDynObj : saleOrderDynObjs) {
                DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
                List<String> msgList = new ArrayList<>(entryColl.size());
                for (DynamicObject entryDynObj : entryColl) {
                    int seq = entryDynObj.getInt("seq");
                    BigDecimal taxPrice = entryDynObj.getBigDecimal("taxprice");
                    BigDecimal lowestPrice = entryDynObj.getBigDecimal("lowestprice");
                    // Gift rows are not checked. Example: row 3 with tax price 8 and lowest price
                    // 10 adds the message for row 3; at 10 and 10 no message is added.
                    if (!entryDynObj.getBoolean("ispresent") && !"0".equals(lowPriceCheck) && taxPrice.compareTo(lowestPrice) < 0) {
                        msgList.add(MessageFormat.format(ResManager.loadKDString("第{0}行商品明细中的含税单价低于最低限价", "SaleOrderSaveOp_1", "occ-ocbsoc-opplugin"), seq));
                    }
                }

                if (!CommonUtils.isNull(msgList)) {
                    // All offending rows of one order are joined into a single error, keyed by the
                    // order's primary key.
                    String errorMsg = String.join("。", msgList);
                    OperateErrorInfo errorInfo = new OperateErrorInfo("lowestpriceerrorcode_001", ErrorLevel.Error, billDynObj.getPkValue());
                    errorInfo.setMessage(errorMsg);
                    operationResult.addErrorInfo(errorInfo);
                } else {
                    dynObjList.add(billDynObj);
                }
            }
            // Orders with any row below the lowest price are removed from the operation, so only
            // passing orders are saved.
            saleOrderDynObjs = dynObjList.toArray(new DynamicObject[dynObjList.size()]);
            e.setDataEntities(saleOrderDynObjs);
        }
    }

    /**
     * 设置并生成唯一单据Id，防重复提交
     *
     * @param saleOrderDynObjs DynamicObject[] 销售订单数据包集合参数
     * @return List<DynamicObject> 通过防重校验的销售订单
     */
    private List<DynamicObject> setSaleOrderUuid(DynamicObject[] saleOrderDynObjs) {
        int length = saleOrderDynObjs.length;
        List<DynamicObject> successDynObjList = new ArrayList<>(length);
        List<DynamicObject> uniqueDynObjList = new ArrayList<>(length);
        // With forceuuid, every order is recorded again under the uuid it already carries, and
        // none passes straight through.
        boolean isForceUuid = operateOption.containsVariable("forceuuid");
        for (DynamicObject orderDynObj : saleOrderDynObjs) {
            // 已有uuid且非强制时直接通过
            if (!StringUtils.isNull(orderDynObj.getString("uuid")) && !isForceUuid) {
                // Without forceuuid, an order that already has a uuid skips the unique table.
                successDynObjList.add(orderDynObj);
                continue;
            }

            uniqueDynObjList.add(orderDynObj);
        }

        // When every order already had a uuid, nothing is written to the unique table.
        if (CommonUtils.isNull(uniqueDynObjList)) {
            return successDynObjList;
        }

        int size = uniqueDynObjList.size();
        List<DynamicObject> orderUniqueDynObjList = new ArrayList<>(size);
        Date createDate = KDDateUtils.now();
        // Forced mode writes the uuid already on each order into the unique table and does not
        // create new ids.
        if (isForceUuid) {
            // 强制使用uuid
            for (DynamicObject orderDynObj : uniqueDynObjList) {
                DynamicObject uniqueDynObj = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorderunique");
                uniqueDynObj.set("uuid", orderDynObj.getString("uuid"));
                uniqueDynObj.set("createtime", createDate);
                orderUniqueDynObjList.add(uniqueDynObj);
            }
        } else {
            // One global id is drawn per order. The same id is written to the order and to its
            // unique-table record, matched by position. Example: two orders without a uuid get the
            // first and second generated ids.
            long[] genLongIds = DB.genGlobalLongIds(size);

            int index = 0;
            for (DynamicObject orderDynObj : uniqueDynObjList) {
                orderDynObj.set("uuid", genLongIds[index]);

                DynamicObject uniqueDynObj = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorderunique");
                uniqueDynObj.set("uuid", genLongIds[index]);
                uniqueDynObj.set("createtime", createDate);
                orderUniqueDynObjList.add(uniqueDynObj);
                index++;
            }
        }

        // 保存防重表
        try {
            // The unique table is saved as one batch. If a uuid is a duplicate, none of the orders
            // in uniqueDynObjList are passed on; any other failure fails the save.
            SaveServiceHelper.save(orderUniqueDynObjList.toArray(new DynamicObject[size]));
            successDynObjList.addAll(uniqueDynObjList);
        } catch (Exception ex) {
            // Either adds a duplicate error for each order in the batch or throws; if it returns,
            // the batch is left out of the result.
            createOperateErrorInfo(uniqueDynObjList, ex);
        }

        return successDynObjList;
    }

    /**
     * Tells a duplicate uuid apart from other save failures by reading the SQL exception wrapped
     * as the cause.
     */
    private void createOperateErrorInfo(List<DynamicObject> orderDynObjList, Exception ex) {
        Throwable cause = ex.getCause();
        if (cause instanceof SQLException) {
            String errMsg = cause.getMessage();
            String indexStr = "IDX_OCBSOC_ORDERUNIQUE_FUUID";
            // The uuid index name is matched in both upper and lower case. Error messages are
            // added only for that duplicate-key case; any other failure is thrown.
            if (StringUtils.isNotEmpty(errMsg) && (errMsg.contains(indexStr) || errMsg.contains("idx_ocbsoc_orderunique_fuuid"))) {
                for (DynamicObject dynObj : orderDynObjList) {
                    // Each order in the batch gets its own error, with the message made of its
                    // bill number, a colon and the duplicate-order text.
                    OperateErrorInfo errorInfo = new OperateErrorInfo("saleordersave_error", ErrorLevel.Error, dynObj.getPkValue());
                    errorInfo.setMessage(String.join(":", dynObj.getString("billno"), ResManager.loadKDString("要货订单已存在，请勿重复操作。", "SaleOrderSaveOp_0", "occ-ocbsoc-opplugin")));
                    operationResult.addErrorInfo(errorInfo);
                }
                return;
            }

        }
        // Any other failure, including a non-SQL cause, aborts the operation with the original
        // message.
        throw new KDBizException(ex.getMessage());
    }

    /**
     * 同步子计划行信息并重算数量，汇总表头数量
     *
     * @param orderDynObjs 销售订单数据包集合
     */
    private void calQtysBySubQty(DynamicObject[] orderDynObjs) {

        for (DynamicObject orderDynObj : orderDynObjs) {

            // 从收款冲抵单据同步是否分摊标识
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            // Each offset row copies its isshareoffset flag from the referenced receipt offset
            // record.
            for (DynamicObject recEntryDynObj : recEntryColl) {

                recEntryDynObj.set("isshareoffset",
                        DynamicObjectUtils.getBoolean(recEntryDynObj.getDynamicObject("receiptoffsetid"), "isshareoffset"));
            }

            // One algorithm instance per order is reused for every sub-plan row whose item
            // changes.
            SaleOrderAlgorithmForBotp algoBotp = new SaleOrderAlgorithmForBotp(orderDynObj);

            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            // 汇总非组合商品的数量
            BigDecimal sumQty = BigDecimal.ZERO;
            for (DynamicObject entryDynObj : entryColl) {
                // Combination-goods rows are left out of the header total. Example: approveqty 2
                // and 3 on normal rows plus 5 on a combination row gives sumqty 5.
                if (!GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(entryDynObj.getDynamicObject("itemid"), "itemtypeid"))) {
                    sumQty = sumQty.add(entryDynObj.getBigDecimal("approveqty"));
                }

                // 重新给子计划明细赋值
                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                // Receiving channel, contact, phone, address and detail address are copied from
                // the order row into every sub-plan row, whether or not the item changed.
                for (DynamicObject subPlanEntryDynObj : subPlanEntryColl) {
                    subPlanEntryDynObj.set("sub_receivechannelid", entryDynObj.get("entryreceivechannelid"));
                    subPlanEntryDynObj.set("sub_contactname", entryDynObj.get("entrycontactname"));
                    subPlanEntryDynObj.set("sub_telephone", entryDynObj.get("entrytelephone"));

                    // An empty row address clears the sub-plan address instead of copying the
                    // empty value.
                    if (!CommonUtils.isNull(entryDynObj.get("entryaddressid"))) {
                        subPlanEntryDynObj.set("sub_addressid", entryDynObj.get("entryaddressid"));
                    } else {
                        subPlanEntryDynObj.set("sub_addressid", null);
                    }

                    subPlanEntryDynObj.set("sub_detailaddress", entryDynObj.get("entrydetailaddress"));

                    // The item, sale attribute and units are copied only when the row's item key
                    // differs from the sub-plan row's item key; the key is set first and then the
                    // whole referenced object.
                    if (DynamicObjectUtils.getPkValue(entryDynObj, "itemid")
                            != DynamicObjectUtils.getPkValue(subPlanEntryDynObj, "sub_itemid")) {
                        // 商品变更时同步商品、属性及单位并重算数量
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_itemid", DynamicObjectUtils.getPkValue(entryDynObj, "itemid"));

                        subPlanEntryDynObj.set("sub_itemid", entryDynObj.get("itemid"));
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_saleattrid", DynamicObjectUtils.getPkValue(entryDynObj, "saleattrid"));
                        subPlanEntryDynObj.set("sub_saleattrid", entryDynObj.get("saleattrid"));

                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_unitid", DynamicObjectUtils.getPkValue(entryDynObj, "unit"));
                        subPlanEntryDynObj.set("sub_unitid", entryDynObj.get("unit"));
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_baseunitid", DynamicObjectUtils.getPkValue(entryDynObj, "baseunit"));
                        subPlanEntryDynObj.set("sub_baseunitid", entryDynObj.get("baseunit"));
                        DynamicObjectUtils.setDynamicObjectLPkValue(subPlanEntryDynObj, "sub_assistunitid", DynamicObjectUtils.getPkValue(entryDynObj, "assistunitid"));
                        subPlanEntryDynObj.set("sub_assistunitid", entryDynObj.get("assistunitid"));

                        // Quantities are recalculated from the sub-plan quantity only after the
                        // new item and units are in place, because the calculation reads them.
                        algoBotp.calQtysBySubQty(subPlanEntryDynObj);
                    }
                }
            }

            // 根据单据体汇总更新表头金额
            SaleOrderHelper.calcualteSumUnRecAmount(orderDynObj);
            // 设置单据类型
            setBillTypeId(orderDynObj);

            // The header quantity is set after amount totals and bill type, from the total built
            // over the rows above.
            orderDynObj.set("sumqty", sumQty);
        }
    }

    /**
     * 设置单据类型
     */
    private void setBillTypeId(DynamicObject orderDynObj) {
        // Orders whose type has no billtypedata property are left unchanged.
        DynamicProperty property = orderDynObj.getDynamicObjectType().getProperty("billtypedata");
        if (property == null) {
            return;
        }
        DynamicObject billtypedata = orderDynObj.getDynamicObject("billtypedata");
        if (billtypedata == null) {
            return;
        }
        // The selected bill type is copied to billtypeid.
        orderDynObj.set("billtypeid", billtypedata);

        long billTypeId = DynamicObjectUtils.getPkValue(billtypedata);
        String tradeType = DynamicObjectUtils.getString(orderDynObj, "pursalemodel");
        // The trade type is only filled when it is still empty and the bill type has a positive
        // key; it is then read from that bill type's parameter record.
        if (billTypeId > 0 && StringUtils.isEmpty(tradeType)) {
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder",
                    billTypeId);
            tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
            orderDynObj.set("pursalemodel", tradeType);
        }
    }

    /**
     * 筛选所有子计划行都为空、需要匹配库存的单据
     *
     * @param orderDynObjs 销售订单数据包集合
     * @return DynamicObject[] 需要匹配库存的单据
     */
    private DynamicObject[] getMatchInventoryBillDynObjs(DynamicObject[] orderDynObjs) {
        List<DynamicObject> dynObjList = new ArrayList<>(orderDynObjs.length);
        for (DynamicObject orderDynObj : orderDynObjs) {
            // An order with no item rows stays marked as empty and is picked for inventory
            // matching.
            boolean isNull = true;
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                // Clearing happens before the emptiness test, so a reset draft order always counts
                // as empty.
                if (getOption().containsVariable("resetsubentry")
                        && SaleOrderStatus.DRAFT.getValue().equals(orderDynObj.getString("billstatus"))) {
                    // 重置子计划明细
                    subPlanEntryColl.clear();
                }

                // The loop stops at the first row with sub-plan rows, which rules the order out.
                isNull = CommonUtils.isNull(subPlanEntryColl);
                if (!isNull) {
                    break;
                }
            }

            // Only orders with no sub-plan row at all are passed to inventory matching.
            if (isNull) {
                dynObjList.add(orderDynObj);
            }
        }
        return dynObjList.toArray(new DynamicObject[dynObjList.size()]);
    }

    /**
     * 子计划明细存在“库存组织”为空的行时，清空该单据所有子计划行记录
     *
     * @param orderDynObjs 销售订单数据包集合
     */
    private void clearSubPlanEntryColl(DynamicObject[] orderDynObjs) {
        for (DynamicObject orderDynObj : orderDynObjs) {
            boolean isClear = false;
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {
                // 存在“库存组织”为空的子计划行
                DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                // A sub-plan row with no stock organization gives a key of 0, so finding 0 in the
                // set marks the order.
                Set<Long> stockOrgIdSet = subPlanEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "sub_stockorgid")).collect(Collectors.toSet());
                isClear = stockOrgIdSet.contains(0L);
                if (isClear) {
                    break;
                }
            }

            // One row without a stock organization clears the sub-plan rows of every row in that
            // order, not just that row.
            if (isClear) {
                for (DynamicObject entryDynObj : entryColl) {
                    DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    subPlanEntryColl.clear();
                }
            }
        }
    }

    /**
     * 保存订单明细和促销明细的关联关系
     */
    private void saveOrderEntryId(DynamicObject[] orderDynObjs) {
        if (!CommonUtils.isNull(orderDynObjs)) {
            for (DynamicObject orderDynObj : orderDynObjs) {
                DynamicObjectCollection itemEntryColl = DynamicObjectUtils.getDynamicObjectCollection(orderDynObj, "itementry");
                DynamicObjectCollection promEntryColl = DynamicObjectUtils.getDynamicObjectCollection(orderDynObj, "promotion_entry");
                if (!CommonUtils.isNull(itemEntryColl) && !CommonUtils.isNull(promEntryColl)) {
                    // A promotion row whose orderentryid is at most the number of item rows is
                    // treated as a row sequence number.
                    long itemEntryCnt = itemEntryColl.size();
                    for (DynamicObject promEntry : promEntryColl) {
                        long orderEntryId = DynamicObjectUtils.getLong(promEntry, "orderentryid");
                        // Example: with 4 item rows, orderentryid 2 becomes the key of the row
                        // with seq 2; a value above 4 is left unchanged.
                        if (itemEntryCnt >= orderEntryId) {
                            itemEntryColl.stream().filter(x -> DynamicObjectUtils.getLong(x, "seq") == orderEntryId).findFirst().ifPresent(itemEntry -> promEntry.set("orderentryid", itemEntry.getPkValue()));
                        }
                    }
                }
            }

            // Every passed order is written back with the update, even when none of its promotion
            // rows changed.
            SaveServiceHelper.update(orderDynObjs);
        }
    }

}
