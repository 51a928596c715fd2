/*
 * Save operation plugin for return orders. It lists the header, item and refund-offset fields the
 * operation loads and registers ReturnOrderOpValidator. Before the transaction it hands the bills
 * to ReturnOrderHandler for rebate processing.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

public class ReturnOrderSaveOp extends OcBaseOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Fields read by ReturnOrderOpValidator, such as supplyrelation, accountusemodel,
        // serialunit, serialqty and usedamount, are added here so they are loaded for its checks.
        List<String> fieldKeys = e.getFieldKeys();

        //表头
        fieldKeys.add("billno");
        fieldKeys.add("balancechannelid");
        fieldKeys.add("settlecurrencyid");//币种
        fieldKeys.add("salechannel");//销售渠道
        fieldKeys.add("settleorgid");//结算财务组织
        fieldKeys.add("sumtaxamount");//价税合计
        fieldKeys.add("billtype");
        fieldKeys.add("billtypedata");
        fieldKeys.add("paytype");
        fieldKeys.add("supplyrelation");//供货关系
        fieldKeys.add("rebateaccounttype");//返利账户类型
        fieldKeys.add("accountusemodel");//资金池抵扣模式

        //明细信息
        fieldKeys.add(String.join(".", "itementry", "materialid"));
        fieldKeys.add(String.join(".", "itementry", "srcbillentity"));
        fieldKeys.add(String.join(".", "itementry", "unit"));
        fieldKeys.add(String.join(".", "itementry", "qty"));
        fieldKeys.add(String.join(".", "itementry", "serialunit"));//序列号辅助单位
        fieldKeys.add(String.join(".", "itementry", "serialqty"));//序列号数量
        fieldKeys.add(String.join(".", "itementry", "mainbillid"));//订单ID
        fieldKeys.add(String.join(".", "itementry", "mainbillentryid"));//订单分录ID
        fieldKeys.add(String.join(".", "itementry", "lotnumber"));//批次
        fieldKeys.add(String.join(".", "itementry", "seq"));

        //收款抵消信息
        fieldKeys.add(String.join(".", "recentryentity", "receiptoffsetid"));
        fieldKeys.add(String.join(".", "recentryentity", "accounttypeid"));//资金账户
        fieldKeys.add(String.join(".", "recentryentity", "usedamount"));//本次回退金额
        fieldKeys.add(String.join(".", "recentryentity", "isshareoffset"));//分摊抵缴
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 添加校验器
        e.addValidator(new ReturnOrderOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Rebate handling gets the operation's bills before the transaction runs.
        ReturnOrderHandler.handleReturnOrderForRebate(e.getDataEntities());
    }
}
