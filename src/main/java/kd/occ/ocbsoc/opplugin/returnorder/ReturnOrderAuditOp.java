/*
 * Releases the rebate-account amounts held by return orders when they are audited.
 * onPreparePropertys loads the header fields and the fields of the item, offset and discount
 * entries onto the orders handled by the operation. onAddValidators attaches
 * ReturnOrderOpValidator. Only when the rebate-amount system parameter is on,
 * beginOperationTransaction builds one release record for each offset entry whose used amount is
 * not zero. It passes those records to ReturnOrderHandler for one batch account update, then saves
 * every order in the batch.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * 审核时,释放返利账户的占用金额并保存单据
 *
 */
public class ReturnOrderAuditOp extends OcBaseOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added to this list decide which properties are loaded onto the order objects passed
        // to later events of this operation, so a field read later must be listed here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("returnchannel");
        fieldKeys.add("balancechannelid");
        fieldKeys.add("settlecurrencyid");
        fieldKeys.add("salechannel");
        fieldKeys.add("settleorgid");
        fieldKeys.add("sumtaxamount");
        fieldKeys.add("billtype");
        fieldKeys.add("billtypedata");
        fieldKeys.add("paytype");
        fieldKeys.add("supplyrelation");
        fieldKeys.add("accountusemodel");

        // Entry fields are named as "entry.field", so String.join builds keys such as
        // "itementry.seq".
        fieldKeys.add(String.join(".", "itementry", "seq"));
        fieldKeys.add(String.join(".", "itementry", "stockorgid"));
        fieldKeys.add(String.join(".", "itementry", "materialid"));
        fieldKeys.add(String.join(".", "itementry", "srcbillentity"));
        fieldKeys.add(String.join(".", "itementry", "itemid"));
        fieldKeys.add(String.join(".", "itementry", "unit"));
        fieldKeys.add(String.join(".", "itementry", "qty"));
        fieldKeys.add(String.join(".", "itementry", "baseqty"));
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
        fieldKeys.add(String.join(".", "itementry", "srcitementryid"));

        // The offset entry's usedamount is the field beginOperationTransaction checks to decide
        // whether an entry releases any amount.
        fieldKeys.add(String.join(".", "recentryentity", "receiptoffsetid"));
        fieldKeys.add(String.join(".", "recentryentity", "accounttypeid"));
        fieldKeys.add(String.join(".", "recentryentity", "usedamount"));
        fieldKeys.add(String.join(".", "recentryentity", "isshareoffset"));
        fieldKeys.add(String.join(".", "recentryentity", "srcrecentryid"));
        fieldKeys.add(String.join(".", "recdiscountentry", "unitrecdiscount"));
        fieldKeys.add(String.join(".", "recdiscountentry", "recentryid"));
        fieldKeys.add(String.join(".", "recdiscountentry", "itementryid"));
        fieldKeys.add(String.join(".", "recdiscountentry", "isshareoffset1"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReturnOrderOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // When the parameter is off, no release record is built and the orders are not saved here.
        if (SysParamsUtil.isUseRebateAmount()) {
            // Groups the released offset entries by order primary key. Both collections are sized
            // to the number of orders only as a starting capacity, since one order may give
            // several records.
            Map<Long, List<DynamicObject>> returnOrderId2RecEntryListMap = new HashMap<>(e.getDataEntities().length);
            List<AccountRecord> accountRecordList = new ArrayList<>(e.getDataEntities().length);
            // 遍历单据
            for (DynamicObject returnOrder : e.getDataEntities()) {
                // 获取红冲分录,根据金额，创建余额变更对象,更改余额
                DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
                // The list is looked up before it is created, so two entities with the same
                // primary key add to one shared list instead of replacing each other's.
                List<DynamicObject> recEntryList = returnOrderId2RecEntryListMap.get(DynamicObjectUtils.getPkValue(returnOrder));
                if (recEntryList == null) {
                    recEntryList = new ArrayList<>(recEntryColl.size());
                    returnOrderId2RecEntryListMap.put(DynamicObjectUtils.getPkValue(returnOrder), recEntryList);
                }
                for (DynamicObject recEntry : recEntryColl) {
                    // compareTo ignores scale, so 0 and 0.00 both count as zero and are skipped.
                    // For example, an entry with usedamount 50.00 gives a record and an entry with
                    // 0.00 gives none.
                    if (recEntry.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0) {
                        // Each record is built from the order and its entry with the
                        // useAmountRelease update type. The entry is also kept in its order's
                        // list.
                        accountRecordList.add(ReturnOrderHandler.createAccountRecord(returnOrder, recEntry, AccountUpdateTypeEnum.useAmountRelease));
                        recEntryList.add(recEntry);
                    }
                }
            }
            // 处理累计余额变更,日志
            ReturnOrderHandler.batchUpdateRebateAccount(e, this.getOperationResult(), accountRecordList);
            // 保存单据
            SaveServiceHelper.save(e.getDataEntities());
        } else if (SysParamsUtil.isEnableBalModel()) {
        }
    }
}
