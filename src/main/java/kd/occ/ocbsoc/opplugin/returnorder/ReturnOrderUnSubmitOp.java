/*
 * Unsubmit operation plugin for return orders. It only requests the fields that the operation
 * loads and registers ReturnOrderOpValidator. It overrides no transaction hook, so unsubmitting
 * assigns no key and builds no rebate account record, unlike the submit and unaudit plugins.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * 退货单反提交服务插件
 */
public class ReturnOrderUnSubmitOp extends OcBaseOperationServicePlugIn {

    /*
     * 获取字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list matches the unaudit plugin's: header fields, item-entry fields and the four
        // allocation-row rebate fields. Unlike submit, it requests no recdiscountentry split
        // fields and no header rebate fields such as accountusemodel.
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

        // Entry keys are dotted paths, entry then field, e.g. "itementry.qty". itementry.baseqty
        // and itementry.srcitementryid, which submit requests, are not loaded here.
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
        // Only the allocation rows are loaded for rebates. usedamount is the value the unaudit
        // plugin checks against zero when it builds account records.
        fieldKeys.add(String.join(".", "recentryentity", "accounttypeid")); // 返利账户类型
        fieldKeys.add(String.join(".", "recentryentity", "usedamount")); // 使用金额
        fieldKeys.add(String.join(".", "recentryentity", "isshareoffset")); // 是否分摊冲抵
    }

    /*
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base validators are added first, then the validator shared with the submit and
        // unaudit plugins, so any change to ReturnOrderOpValidator applies to unsubmit as well.
        super.onAddValidators(e);
        e.addValidator(new ReturnOrderOpValidator());
    }
}
