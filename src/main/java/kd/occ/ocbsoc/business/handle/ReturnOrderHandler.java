package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 退货单处理：返利金额回退、资金池账户更新与可用余额查询。
 */
public class ReturnOrderHandler {

    public static AccountRecord createAccountRecord(DynamicObject returnOrder, DynamicObject recEntry, AccountUpdateTypeEnum updateType) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    public static void batchUpdateRebateAccount(BeginOperationTransactionArgs e, OperationResult operationResult, List<AccountRecord> accountRecordList) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    public static void handleReturnOrderForRebate(DynamicObject[] returnOrders) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    public static boolean isUseRebateAmount() {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    public static boolean isPushedReturnOrder(DynamicObject returnOrder, String[] srcBillEntities) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    public static BigDecimal calTaxAmountAndRecDiscountSum(DynamicObject returnOrder) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    public static BigDecimal calNoPaymentTypeUsedAmountSum(DynamicObject returnOrder) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    public static boolean isCheckMoneyUseRule(DynamicObject recEntry) {
        throw new UnsupportedOperationException("return order save, submit, audit and unaudit");
    }

    /**
     * 收款抵扣行的收款类型为"2"（预付款，可用余额抵扣）
     */
    public static boolean isPaymentType2ReceiptOffset(DynamicObject recEntry) {
        DynamicObject receiptOffset = recEntry.getDynamicObject("receiptoffsetid");
        return receiptOffset != null && "2".equals(receiptOffset.getString("type"));
    }

    /**
     * 资金池账户的键：结算组织_余额渠道_账户类型_币种
     */
    public static String buildAvailableBalanceAmountKey(DynamicObject returnOrder, DynamicObject recEntry) {
        return DynamicObjectUtils.getPkValue(returnOrder, "settleorgid")
                + "_" + DynamicObjectUtils.getPkValue(returnOrder, "balancechannelid")
                + "_" + DynamicObjectUtils.getPkValue(recEntry, "accounttypeid")
                + "_" + DynamicObjectUtils.getPkValue(returnOrder, "settlecurrencyid");
    }

    /**
     * 按键查询资金池账户的可用余额（余额 - 占用金额），无账户时返回 null
     */
    public static BigDecimal queryAvailableBalance(String key) {
        String[] ids = key.split("_");
        QFilter filter = new QFilter("settleorg", "=", Long.parseLong(ids[0]))
                .and("channel", "=", Long.parseLong(ids[1]))
                .and("accounttype", "=", Long.parseLong(ids[2]))
                .and("currency", "=", Long.parseLong(ids[3]));
        DynamicObject[] accounts = BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", filter.toArray());
        if (accounts == null || accounts.length == 0) {
            return null;
        }
        return accounts[0].getBigDecimal("balance").subtract(accounts[0].getBigDecimal("occupiedamount"));
    }
}
