/*
 * Handles sales-order deletion. It loads the shared sales-order fields and registers
 * SaleOrderOpValidator. After the transaction, it hands the ids listed in the "faileBillIdList"
 * operate-option variable to DataFetchRuleHelper.batchSaveExceptionOrder.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHelper;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;
import kd.occ.ocbsoc.opplugin.saleorder.validator.SaleOrderOpValidator;

public class SaleOrderDeleteOp extends OcBaseOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(SaleOrderUtil.getSaleOrderSelectorLis());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SaleOrderOpValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (operateOption.containsVariable("faileBillIdList")) {
            String failBillIds = operateOption.getVariableValue("faileBillIdList");
            // The variable holds a JSON array of bill ids, which is parsed into Longs; when the
            // variable is absent, no exception orders are saved.
            List<Long> orderIdList = SerializationUtils.fromJsonStringToList(failBillIds, Long.class);
            DataFetchRuleHelper.batchSaveExceptionOrder(orderIdList);
        }
    }
}
