/*
 * Unaudit operation plugin for return orders. It requests the header, item-entry and rebate
 * allocation (recentryentity) fields and registers ReturnOrderOpValidator. Once the operation
 * transaction begins, it turns each allocation row with a nonzero used amount into an
 * AccountRecord of type useAmount. The records from all bills are collected into one list and
 * handed to ReturnOrderHandler.batchUpdateRebateAccount in a single call, together with the event
 * args and this plugin's operation result.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * 退货单反审核服务插件
 */
public class ReturnOrderUnAuditOp extends OcBaseOperationServicePlugIn {

    /*
     * 获取字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Unlike submit, this list requests no recdiscountentry fields and no header rebate fields
        // such as accountusemodel; the rebate data requested here is the four allocation-row
        // fields at the end.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("returnchannel");
        fieldKeys.add("balancechannelid");
        fieldKeys.add("settlecurrencyid");
        fieldKeys.add("salechannel");
        fieldKeys.add("settleorgid");
        fieldKeys.add("sumtaxamount");
        fieldKeys.add("sumamount");
        fieldKeys.add("sumtax");
        fieldKeys.add("sumlocaltaxamount");
        fieldKeys.add("sumlocalamount");
        fieldKeys.add("sumlocaltax");
        fieldKeys.add("billtype");
        fieldKeys.add("billtypedata");
        fieldKeys.add("paytype");
        fieldKeys.add("supplyrelation");
        fieldKeys.add("basecurrencyid");
        fieldKeys.add("istax");
        fieldKeys.add("exchangerate");

        fieldKeys.add(String.join(".", "itementry", "seq"));
        fieldKeys.add(String.join(".", "itementry", "stockorgid"));
        fieldKeys.add(String.join(".", "itementry", "materialid"));
        fieldKeys.add(String.join(".", "itementry", "srcbillentity"));
        fieldKeys.add(String.join(".", "itementry", "itemid"));
        fieldKeys.add(String.join(".", "itementry", "unit"));
        fieldKeys.add(String.join(".", "itementry", "qty"));
        fieldKeys.add(String.join(".", "itementry", "tax"));
        fieldKeys.add(String.join(".", "itementry", "localtax"));
        fieldKeys.add(String.join(".", "itementry", "serialunit"));
        fieldKeys.add(String.join(".", "itementry", "serialqty"));
        fieldKeys.add(String.join(".", "itementry", "mainbillid"));
        fieldKeys.add(String.join(".", "itementry", "mainbillentryid"));
        fieldKeys.add(String.join(".", "itementry", "lotnumber"));
        fieldKeys.add(String.join(".", "itementry", "price"));
        fieldKeys.add(String.join(".", "itementry", "actualprice"));
        fieldKeys.add(String.join(".", "itementry", "actualtaxprice"));
        fieldKeys.add(String.join(".", "itementry", "taxrate"));
        fieldKeys.add(String.join(".", "itementry", "taxprice"));
        fieldKeys.add(String.join(".", "itementry", "discounttype"));
        fieldKeys.add(String.join(".", "itementry", "discount"));
        fieldKeys.add(String.join(".", "itementry", "discountamount"));
        fieldKeys.add(String.join(".", "itementry", "recdiscount"));
        fieldKeys.add(String.join(".", "itementry", "unitdiscount"));
        fieldKeys.add(String.join(".", "itementry", "promotiondiscount"));
        fieldKeys.add(String.join(".", "itementry", "taxamount"));
        fieldKeys.add(String.join(".", "itementry", "localtaxamount"));
        fieldKeys.add(String.join(".", "itementry", "amount"));
        fieldKeys.add(String.join(".", "itementry", "localamount"));

        // 返利相关字段
        fieldKeys.add(String.join(".", "recentryentity", "receiptoffsetid")); // 收款单id
        fieldKeys.add(String.join(".", "recentryentity", "accounttypeid")); // 返利账户类型
        fieldKeys.add(String.join(".", "recentryentity", "usedamount")); // 使用金额
        fieldKeys.add(String.join(".", "recentryentity", "isshareoffset")); // 是否分摊冲抵
    }

    /*
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the same validator as the submit and unsubmit plugins, after the base plugin's
        // validators.
        super.onAddValidators(e);
        e.addValidator(new ReturnOrderOpValidator());
    }

    /*
     * 开启事务回调插件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Both collections are presized to the number of bills. A bill without allocation rows
        // contributes an empty list to the map and no records. If no bill has a nonzero row, the
        // batch update still runs with an empty list.
        super.beginOperationTransaction(e);
        // 退货单id 与收款分录的映射
        Map<Long, List<DynamicObject>> returnOrderId2RecEntryListMap = new HashMap<>(e.getDataEntities().length);
        // 账户变更列表
        List<AccountRecord> accountRecordList = new ArrayList<>(e.getDataEntities().length);
        // 遍历每张退货单，构造返利账户变更记录
        for (DynamicObject returnOrder : e.getDataEntities()) {
            DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
            // 记录退货单id 对应的分录
            List<DynamicObject> recEntryList = returnOrderId2RecEntryListMap
                    .get(DynamicObjectUtils.getPkValue(returnOrder));
            // The map is keyed by the bill's primary key. If two bills report the same key, the
            // second reuses the first one's list and appends to it rather than replacing it.
            if (recEntryList == null) {
                // Sized to the full row count, though only rows that pass the nonzero check below
                // are added.
                recEntryList = new ArrayList<>(recEntryColl.size());
                returnOrderId2RecEntryListMap.put(DynamicObjectUtils.getPkValue(returnOrder), recEntryList);
            }
            // 遍历退货单中每条分配金额
            for (DynamicObject recEntry : recEntryColl) {
                // 仅处理使用金额不为零的分录
                if (recEntry.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0) {
                    // 构造账户变更记录
                    accountRecordList.add(ReturnOrderHandler.createAccountRecord(returnOrder,
                            recEntry, AccountUpdateTypeEnum.useAmount));
                    // compareTo ignores scale, and the != 0 test admits negatives. For example,
                    // used amounts 100, 0.00 and -20 give records for 100 and -20, while 0.00
                    // compares equal to zero and its row is skipped. The record is built before
                    // the row is stored in the bill's list.
                    recEntryList.add(recEntry);
                }
            }
        }
        // 批量更新账户
        ReturnOrderHandler.batchUpdateRebateAccount(e, getOperationResult(), accountRecordList);
    }
}
