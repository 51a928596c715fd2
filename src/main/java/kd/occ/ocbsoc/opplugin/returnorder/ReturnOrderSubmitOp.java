/*
 * Submit operation plugin for return orders. The framework first asks onPreparePropertys which
 * fields to load, so the header, item-entry and rebate-entry fields needed by the later steps are
 * requested there, and onAddValidators then registers ReturnOrderOpValidator. Just before the
 * operation transaction, a lone bill that has no primary key yet gets one from the sequence. Only
 * after that are all bills passed to ReturnOrderHandler to work out their rebate amounts, so the
 * handler sees the assigned key.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.sequence.SequenceReader;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * 退货单提交服务插件
 */
public class ReturnOrderSubmitOp extends OcBaseOperationServicePlugIn {

    /*
     * 获取退货单字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base plugin's keys go into the same list first and the keys below are appended to
        // it, so removing a line here does not drop a field that the base also requests.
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
        // 返利新增
        fieldKeys.add("accountusemodel"); // 使用方式
        fieldKeys.add("supplyrelation"); // 供应方
        fieldKeys.add("rebateaccounttype"); // 返利账户类型

        // Entry fields are addressed as the entry key and the field key joined by a dot, e.g.
        // itementry and seq give "itementry.seq". The recentryentity and recdiscountentry keys
        // below use the same form.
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

        // 返利-分配扣减额分录
        fieldKeys.add(String.join(".", "recentryentity", "receiptoffsetid")); // 收款单id
        fieldKeys.add(String.join(".", "recentryentity", "accounttypeid")); // 返利账户类型
        fieldKeys.add(String.join(".", "recentryentity", "usedamount")); // 分配金额
        fieldKeys.add(String.join(".", "recentryentity", "isshareoffset")); // 是否分摊冲抵
        fieldKeys.add(String.join(".", "recentryentity", "srcrecentryid")); // 源头分录id

        // 返利-收款单返利金额分摊分录
        fieldKeys.add(String.join(".", "recdiscountentry", "unitrecdiscount")); // 单位返利
        fieldKeys.add(String.join(".", "recdiscountentry", "recentryid")); // 返利分录id
        fieldKeys.add(String.join(".", "recdiscountentry", "itementryid")); // 明细分录id
        fieldKeys.add(String.join(".", "recdiscountentry", "isshareoffset1")); // 是否是分摊冲抵
    }

    /*
     * 添加退货单校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // ReturnOrderOpValidator is the same validator that the unaudit and unsubmit plugins
        // register, so a change to it affects all three operations.
        e.addValidator(new ReturnOrderOpValidator());
    }
    
    /*
     * 事务开始提交前事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This hook runs before the operation transaction opens. Key assignment happens first, and
        // the rebate handler call at the end is made for every bill whether or not a key was
        // assigned.
        super.beforeExecuteOperationTransaction(e);
        // Keys are assigned only when exactly one bill is submitted and its primary key reads 0.
        // For example, a single new bill gets a key drawn from the sequence on the database route
        // of the inherited billEntityType. A batch of two bills, or one bill that already holds
        // key 5, is left unchanged, and a null or empty data entity array also skips this step.
        if (e.getDataEntities() != null && e.getDataEntities().length == 1) {
            // 单条退货单提交才需要填id
            if (DynamicObjectUtils.getPkValue(e.getDataEntities()[0]) == 0L) {
                // 构造分配主键序列器
                SequenceReader seqReader = new SequenceReader(new DBRoute(billEntityType.getDBRouteKey()));
                // 自动设置主键值
                seqReader.autoSetPrimaryKey(e.getDataEntities(), billEntityType);
            }
        }
        // 处理退货单单据上的返利金额
        ReturnOrderHandler.handleReturnOrderForRebate(e.getDataEntities());
    }
}
