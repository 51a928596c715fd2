/*
 * Runs submit, audit, save and unaudit on ocbsoc_returnorder, with the fixture reloaded before
 * each test. The tests check bill status, how the rebate is spread over item and receipt entries,
 * the rebate account 500 balance and its logs, and the validation messages. The helpers turn
 * amounts and messages into list strings so that each check is one string comparison.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import static kd.occ.ocbsoc.opplugin.TestStore.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.opplugin.TestStore;

class ReturnOrderOpTest {
    private static final String ENTITY = "ocbsoc_returnorder";

    @BeforeEach
    void load() throws IOException {
        TestStore.load("src/test/resources/returnorder/returnorders.json");
    }

    private static String amounts(DynamicObject order, String entry, String field) {
        return order.getDynamicObjectCollection(entry).stream()
                .map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString();
    }

    private static String messages(OperationResult result) {
        // Messages keep the order of the error infos. An empty result prints as "[]".
        return result.getAllErrorOrValidateInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList()).toString();
    }

    private static OperationResult submit(DynamicObject order) {
        // The object itself is submitted rather than its id, so any changes made in memory go
        // through the operation.
        return OperationServiceHelper.executeOperate("submit", ENTITY, new DynamicObject[]{order}, OperateOption.create());
    }

    /** a new order from a sale order gets its id and rebate on submit (4 of 10 of 50, 1 of 3 of 10, split 60:20); audit gives it back */
    @Test
    void newOrderSubmitsWithRebateAndAuditReleasesIt() {
        DynamicObject order = stored(ENTITY, 1);
        // Clearing the id makes submit treat the order as new, and the new id is read from the
        // first success.
        order.set("id", null);
        long id = (Long) submit(order).getSuccessPkIds().get(0);

        DynamicObject submitted = stored(ENTITY, id);
        assertEquals("B", submitted.getString("billstatus"));
        // 4/10 of 50 is 20, and 1/3 of 10 is 3.333, which rounds to 3.33. Split 60:20, their sum
        // of 23.33 gives 17.4975, which rounds to 17.5, and 5.8325, which rounds to 5.83.
        assertEquals("[20, 3.33]", amounts(submitted, "itementry", "recdiscount"));
        assertEquals("[17.5, 5.83]", amounts(submitted, "recentryentity", "usedamount"));

        OperationServiceHelper.executeOperate("audit", ENTITY, new Object[]{id}, OperateOption.create());
        assertEquals("C", stored(ENTITY, id).getString("billstatus"));
        // The fixture balance is 100, as the unaudit test shows (100 - 70 - ... = 30). Audit adds
        // back 17.5 + 5.83, which gives 123.33, and writes two logs, one for each used amount.
        assertEquals("123.33", stored("ocdbd_rebateaccount", 500).getBigDecimal("balance").toPlainString());
        assertEquals(2, DataStore.all("ocdbd_rebateaccountlog").size());
    }

    /** a rule of enable "0" refuses any used amount; refund used amounts may not pass the tax amount; the order within both is saved */
    @Test
    void saveChecksMoneyRuleAndTaxAmount() {
        // Only order 1 is saved. The two messages follow the order of the refused orders: first
        // the rule with enable "0", then the refund that is over the tax amount.
        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new Object[]{1L, 2L, 3L}, OperateOption.create());

        assertEquals("[1]", result.getSuccessPkIds().toString());
        assertEquals("[资金账户[返利]：资金使用规则不允许当前渠道使用账户资金，请将对应账户本次回退金额清0。, "
                + "退款抵扣的本次回退金额之和大于退货申请单价税合计,不允许保存。]", messages(result));
    }

    private static String submitMessages(long serialUnit, int serialQty, long stockOrg) {
        // Each call starts from stored order 1 and changes only the serial unit, the serial
        // quantity and the stock org of its first row.
        DynamicObject order = stored(ENTITY, 1);
        DynamicObject row = order.getDynamicObjectCollection("itementry").get(0);
        DynamicObjectUtils.setDynamicObjectLPkValue(row, "serialunit", serialUnit);
        row.set("serialqty", serialQty);
        DynamicObjectUtils.setDynamicObjectLPkValue(row, "stockorgid", stockOrg);
        return messages(submit(order));
    }

    /** serial quantity: required, compared in the serial unit (4 boxes = 48 pieces); supply relation A needs a stock org */
    @Test
    void submitChecksSerialQtyAndStockOrg() throws IOException {
        assertEquals("[退货单(RO-1)第1行商品分录启用了序列号,请录入序列号]", submitMessages(3, 0, 40));
        assertEquals("[退货单(RO-1)第1行商品分录序列号数量不等于退货数量]", submitMessages(3, 40, 40));
        // In the serial unit, 48 pieces equal the 4 boxes returned, while 40 does not. This submit
        // succeeds and changes order 1, so load() restores it before the next check.
        assertEquals("[]", submitMessages(3, 48, 40));
        load();
        // With the serial unit, serial quantity and stock org all at 0, the stock org message is
        // the only one returned.
        assertEquals("[退货单(RO-1)第1行库存组织必录。]", submitMessages(0, 0, 0));
    }

    /** unaudit takes the amounts again on one running balance (100: 70 then 70); the order left uncovered stays audited */
    @Test
    void unauditDropsOrderTheAccountCannotServe() {
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", ENTITY, new Object[]{4L, 5L}, OperateOption.create());

        assertEquals("[4]", result.getSuccessPkIds().toString());
        // Orders 4 and 5 each take 70. The running balance goes from 100 to 30, so order 5 cannot
        // be covered, keeps status C and writes no log.
        assertEquals("[RO-5:资金池账户可用余额不足。]", messages(result));
        assertEquals("C", stored(ENTITY, 5).getString("billstatus"));
        assertEquals("30", stored("ocdbd_rebateaccount", 500).getBigDecimal("balance").toPlainString());
        List<DynamicObject> logs = DataStore.all("ocdbd_rebateaccountlog");
        assertEquals(1, logs.size());
        assertEquals("useAmount", logs.get(0).getString("updatetype"));
    }
}
