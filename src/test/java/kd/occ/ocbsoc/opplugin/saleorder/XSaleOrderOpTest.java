/*
 * Runs bizvalid, save, audit and submit on ocbsoc_xsaleorder records and checks the account
 * coverage rules that depend on the source bill type. run returns the success ids followed by the
 * messages as one string. Before each run, tests reshape orders, money-use settings or account 501
 * through TestStore.change.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import static kd.occ.ocbsoc.opplugin.TestStore.change;
import static kd.occ.ocbsoc.opplugin.TestStore.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.opplugin.TestStore;

class XSaleOrderOpTest {
    private static final String ENTITY = "ocbsoc_xsaleorder";

    @BeforeEach
    void load() throws IOException {
        TestStore.load("src/test/resources/saleorder/xsaleorder.json");
    }

    private static String run(String operation, Object... ids) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, ENTITY, ids, OperateOption.create());
        return result.getSuccessPkIds() + result.getAllErrorOrValidateInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList()).toString();
    }

    /** 业务校验：款项行超出账户余额，源单据类型设置为取消交易时不允许，付款状态已保存；有效状态B的不校验；不控制的单据不因同批取消交易的单据报错 */
    @Test
    void bizValidRefusesWhenAccountCannotCover() {
        // Order 1 is refused while order 2 passes in the same call, so a cancelling order does not
        // fail its neighbour.
        assertEquals("[2][预付款余额不足，不允许交易]", run("bizvalid", 1L, 2L));
        // The refused order keeps its pay status of NOPAYMENT and its money-update point of 1
        // saved.
        assertEquals("NOPAYMENT 1", stored(ENTITY, 1).getString("paystatus") + " " + stored(ENTITY, 1).getString("updatemoneytime"));
        // The order that passed gets no pay status.
        assertEquals(null, stored(ENTITY, 2).getString("paystatus"));

        change(ENTITY, 2, o -> {
            o.set("validstatus", "A");
            DynamicObjectUtils.setDynamicObjectLPkValue(o, "srcbilltypeid", 91);
        });
        // Moving order 2 to valid status A with source type 91 still lets it pass.
        assertEquals("[2][预付款余额不足，不允许交易]", run("bizvalid", 1L, 2L));
    }

    /** 保存：同一账户的返利抵扣行按和判断（50、-80 不允许，80、-50 允许） */
    @Test
    void saveChecksDeductionSumPerAccountAndItemRows() {
        // Order 3's deductions of 50 and -80 add to -30, which is below 0.
        assertEquals("[][激励收款抵扣返利账户，本次抵扣金额之和不能小于0]", run("save", 3L));

        change(ENTITY, 3, o -> {
            o.getDynamicObjectCollection("recentryentity").get(0).set("usedamount", 80);
            o.getDynamicObjectCollection("recentryentity").get(1).set("usedamount", -50);
        });
        // 80 + (-50) = 30 is not below 0, so the save succeeds.
        assertEquals("[3][]", run("save", 3L));
    }

    /** 审核：源单据类型设置为审核时控制，账户不足的变更单不审核，足够的审核 */
    @Test
    void auditChecksAccountBySourceBillType() {
        // Setting 91's control time of "2" moves the check to audit.
        change("ocdbd_moneyusesetting", 91, s -> s.set("controltime", "2"));
        change(ENTITY, 1, o -> o.set("sumunrecamount", 80));
        // An unreceived amount of 80 exceeds what is available.
        assertEquals("[][预付款余额不足，不允许交易]", run("audit", 1L));
        change("ocdbd_rebateaccount", 501, a -> a.set("balance", 80));
        // A balance of 80 covers the order.
        assertEquals("[1][]", run("audit", 1L));
    }

    /** 提交：只校验超出原单已使用金额（已在账户占用中）的部分，按源单据类型的设置写资金更新时点 */
    @Test
    void submitChecksOnlyAmountBeyondOldUsed() {
        change(ENTITY, 1, o -> {
            o.set("billstatus", "A");
            // An old used amount of 60 is already held by the account's occupation of 60.
            o.getDynamicObjectCollection("recentryentity").get(0).set("oldusedamount", 60);
        });
        change("ocdbd_rebateaccount", 501, a -> {
            a.set("balance", 100);
            a.set("occupiedamount", 60);
        });

        // With a balance of 100 and 60 occupied, 40 remains to cover the part of the new amount
        // beyond 60.
        assertEquals("[1][]", run("submit", 1L));
        DynamicObject order = stored(ENTITY, 1);
        // The submit sets billstatus B, pay status PAYMENT and money-update point 1.
        assertEquals("B PAYMENT 1", order.getString("billstatus") + " " + order.getString("paystatus") + " " + order.getString("updatemoneytime"));
    }
}
