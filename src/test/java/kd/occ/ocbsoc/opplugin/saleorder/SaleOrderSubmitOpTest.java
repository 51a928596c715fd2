/*
 * Runs submit, audit and delete on sale orders from a JSON fixture and checks the rebate account's
 * occupation, its logs and the order time windows. run passes "name=value" option variables, and
 * result flattens an OperationResult into the success ids followed by the messages. customerParam
 * and timeWindow each save a customer parameter record for sale org 10 before the operation they
 * affect, and load() resets all data between scenarios.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import static kd.occ.ocbsoc.opplugin.TestStore.change;
import static kd.occ.ocbsoc.opplugin.TestStore.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.time.LocalTime;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityJson;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.opplugin.TestStore;

class SaleOrderSubmitOpTest {
    private static final String ENTITY = "ocbsoc_saleorder";

    @BeforeEach
    void load() throws IOException {
        TestStore.load("src/test/resources/saleorder/saleorder_submit.json");
    }

    private static OperationResult run(String operation, long id, String... vars) {
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            option.setVariableValue(var.split("=")[0], var.split("=")[1]);
        }
        return OperationServiceHelper.executeOperate(operation, ENTITY, new Object[]{id}, option);
    }

    private static String result(OperationResult result) {
        return result.getSuccessPkIds() + result.getAllErrorOrValidateInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList()).toString();
    }

    /**
     * The record holds only the sale org and the single given key, so the test changes exactly one
     * setting.
     */
    private static void customerParam(String key, String value) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ocdbd_customerparams");
        DynamicObjectUtils.setDynamicObjectLPkValue(param, "saleorg", 10);
        param.set(key, value);
        DataStore.save(new DynamicObject[]{param});
    }

    /** 提交：自动使用返利20、占用50并分摊返利金额，账户不足的整单不提交；审核计入本单占用；删除占用资金的订单先提示，确认后删除并记异常订单 */
    @Test
    void submitOccupiesAuditAndDelete() {
        OperationResult result = OperationServiceHelper.executeOperate("submit", ENTITY, new Object[]{1L, 2L}, OperateOption.create());
        // Order 1 is submitted while order 2 is refused in the same call, so each order is checked
        // against the account on its own.
        assertEquals("[1][SO002:资金池账户可用余额不足。]", result(result));
        DynamicObject order = stored(ENTITY, 1);
        // The rebate of 50 is split over the rows as 30.00 + 20.00.
        assertEquals("B 2 [30.00, 20.00]", order.getString("billstatus") + " " + order.getString("updatemoneytime") + " " + order.getDynamicObjectCollection("itementry")
                .stream().map(r -> r.getBigDecimal("recdiscount").toPlainString()).collect(Collectors.toList()));
        assertEquals("50", stored("ocdbd_rebateaccount", 501).getBigDecimal("occupiedamount").toPlainString());
        // The single log entry is order 1's occupation.
        assertEquals(1, DataStore.all("ocdbd_rebateaccountlog").size());
        assertEquals("A", stored(ENTITY, 2).getString("billstatus"));

        assertEquals("[1][]", result(run("audit", 1)));

        OperationResult held = OperationServiceHelper.executeOperate("delete", ENTITY, new Object[]{1L, 2L}, OperateOption.create());
        // The warning names only SO001, yet neither order is deleted while it is unconfirmed.
        assertEquals("[][要货订单编号：SO001关联的资金池更新不等于0，请确认资金池已手工调整正确？如果确认则删除！]", result(held));
        assertEquals(2, DataStore.all(ENTITY).size());
        OperateOption confirmed = OperateOption.create();
        // The ignorewarn variable confirms the warning, so the same delete removes both orders.
        confirmed.setVariableValue("ignorewarn", "true");
        OperationServiceHelper.executeOperate("delete", ENTITY, new Object[]{1L, 2L}, confirmed);
        assertEquals(0, DataStore.all(ENTITY).size());
        // Only order 1, the one holding funds, is recorded as an exception order.
        assertEquals("[1]", DataStore.all("ocbase_exceptionorder").stream().map(o -> o.getLong("orderid")).collect(Collectors.toList()).toString());
    }

    private static void timeWindow(String operation, int beginFromNow, int endFromNow) {
        // Times are seconds of the day, and % 86400 wraps offsets past midnight back into one day.
        int now = LocalTime.now().toSecondOfDay();
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ocdbd_customerparams");
        DynamicObjectUtils.setDynamicObjectLPkValue(param, "saleorg", 10);
        param.set("byocbsoc", true);
        DynamicObject window = param.getDynamicObjectCollection("timeentity").addNew();
        window.set("operation", operation);
        // With now = 36000, begin 36120 and end 36060 give a window running from 36120 through
        // midnight to 36060, which covers now.
        window.set("begintimemillis", (now + beginFromNow) % 86400);
        window.set("endtimemillis", (now + endFromNow) % 86400);
        DataStore.save(new DynamicObject[]{param});
    }

    /** 下单时间：跨零点的时段在结束前允许提交；未保存过的单据不在保存时段内时报错，不提交 */
    @Test
    void orderTimeWindows() throws IOException {
        timeWindow("submit", 120, 60);
        assertEquals("[1][]", result(run("submit", 1)));

        load();
        // Begin and end both fall twelve hours away, so the save window does not include the
        // current time.
        timeWindow("save", 43200, 43200);
        // The copy has never been saved, so the save window is checked even though the operation
        // is a submit.
        DynamicObject unsaved = DataEntityJson.copy(stored(ENTITY, 1));
        OperationResult result = OperationServiceHelper.executeOperate("submit", ENTITY, new DynamicObject[]{unsaved}, OperateOption.create());
        assertEquals("[][当前时间超出下单时间范围，不允许下单，请联系管理员]", result(result));
    }

    /** 供应关系A的交付计划数量之和须等于批准数量；即时库存不足且参数为报错时不允许交易 */
    @Test
    void validatorRefusesPlanQtyAndStockShortage() {
        change(ENTITY, 1, o -> o.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity").get(0).set("sub_qty", 1));
        // The plan row's 1 no longer matches the row's approved quantity.
        assertEquals("[][第1行商品明细中的批准数量必须等于交付计划行中的数量。]", result(run("submit", 1)));

        change(ENTITY, 1, o -> o.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity").get(0).set("sub_qty", 2));
        change("ococic_inventory", 51, i -> i.set("qty", 1));
        customerParam("inventorymatch", "ERROR");
        // An on-hand quantity of 1, with the match parameter set to ERROR, refuses the row.
        assertEquals("[][第1行商品即时库存不足不允许交易。]", result(run("submit", 1)));
    }

    /** 超可销量强控：可销量不足的行记错误，订单不提交、不占用 */
    @Test
    void strongAllotControlRefusesShortSellableStock() {
        change("ococic_inventory", 51, i -> i.set("allotqty", 1));
        customerParam("allotcontroltype", "STRONG_CONTROL");

        assertEquals("[][SO001:第1行商品可销量不足]", result(run("submit", 1)));
        assertEquals("A", stored(ENTITY, 1).getString("billstatus"));
        // The refused order stays at A and writes no log, so nothing is occupied.
        assertEquals(0, DataStore.all("ocdbd_rebateaccountlog").size());
    }

    /** 审核时控制的已提交订单，账户不足时取消交易的不允许审核，同批不控制的审核 */
    @Test
    void auditRefusedWhenAccountCannotCover() {
        for (long id = 1; id <= 2; id++) {
            change(ENTITY, id, o -> {
                o.set("billstatus", "B");
                o.set("updatemoneytime", "2");
                // Both orders look already submitted, with 70 unreceived each.
                o.set("sumunrecamount", 70);
            });
        }
        change(ENTITY, 2, o -> DynamicObjectUtils.setDynamicObjectLPkValue(o, "billtypeid", 92));
        // A balance of 10 cannot cover 70.
        change("ocdbd_rebateaccount", 501, a -> a.set("balance", 10));

        OperationResult result = OperationServiceHelper.executeOperate("audit", ENTITY, new Object[]{1L, 2L}, OperateOption.create());
        // Only order 2, switched to bill type 92, is audited; order 1 stays at B.
        assertEquals("[2][预付款余额不足，不允许交易]", result(result));
        assertEquals("B", stored(ENTITY, 1).getString("billstatus"));
    }
}
