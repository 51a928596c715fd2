/*
 * Runs the batch edit bill 900 over the fixture's sale orders and then checks the stored
 * quantities, delivery-plan rows, amounts, statuses and account occupation. batchEdit starts the
 * operation with trace id T, and batchEditMessage captures standard error while it runs so the
 * final progress line can be read. Each batch edit persists its changes. Tests that try several
 * scenarios therefore call load() between runs and adjust fixture records through TestStore.change
 * before each run.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import static kd.occ.ocbsoc.opplugin.TestStore.change;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.opplugin.TestStore;

class SaleOrderBatchEditOpTest {
    private static final String ENTITY = "ocbsoc_saleorder";

    @BeforeEach
    void load() throws IOException {
        TestStore.load("src/test/resources/saleorder/saleorder_batchedit.json");
    }

    private static void batchEdit() {
        OperateOption option = OperateOption.create();
        // The trace id names the progress lines the run writes; batchEditMessage looks for the
        // "progress T: " prefix built from it.
        option.setVariableValue("traceid", "T");
        OperationServiceHelper.executeOperate("batchedit", "ocbsoc_saleorderbatchedit", new Object[]{900L}, option);
    }

    /** @return 进度条的结束信息 */
    private static String batchEditMessage() throws UnsupportedEncodingException {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is swapped for a UTF-8 buffer so the Chinese progress text can be read
        // back exactly.
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            batchEdit();
        } finally {
            // Restoring standard error in finally keeps later tests writing to the real stream
            // even when the operation throws.
            System.setErr(stderr);
        }
        String log = err.toString("UTF-8").trim();
        // lastIndexOf takes the final progress line, which is the end message, and only the text
        // after its prefix is returned.
        return log.substring(log.lastIndexOf("progress T: ") + "progress T: ".length());
    }

    private static DynamicObject order(long id) {
        return TestStore.stored(ENTITY, id);
    }

    private static DynamicObject row(long id) {
        return order(id).getDynamicObjectCollection("itementry").get(0);
    }

    /** @return 各订单第一行批准数量 */
    private static String qtys() {
        // Each stored order contributes the approved quantity of its first row, in the order
        // DataStore.all returns them. toPlainString keeps values like 19 free of exponent
        // notation.
        return DataStore.all(ENTITY).stream().map(o -> o.getDynamicObjectCollection("itementry").get(0).getBigDecimal("approveqty").toPlainString())
                .collect(Collectors.toList()).toString();
    }

    private static List<String> plans(long id) {
        return row(id).getDynamicObjectCollection("subentryentity").stream().map(s -> s.getBigDecimal("sub_qty").toPlainString()).collect(Collectors.toList());
    }

    /** 调减10：两张可调配订单按比例向上取整后补足差额（25、14 → 19、10），交付计划、金额、合计、收款抵扣随之变化，状态还原，账户只占用现在的使用金额 */
    @Test
    void batchEditLowersControlledOrdersInProportion() {
        batchEdit();
        // The first two orders go from 25 + 14 = 39 to 19 + 10 = 29, exactly 10 less. The last two
        // keep 40 and 36.
        assertEquals("[19, 10, 40, 36]", qtys());
        // The plan rows follow the new row quantities: order 1's plans add to 11 + 8 = 19, and
        // order 2's single plan equals its 10.
        assertEquals("[11, 8] [10]", plans(1) + " " + plans(2));
        DynamicObject row = row(1);
        // The figures are consistent with each other: 228 is 19 × 12 base units, 171.00 is 19 × 9,
        // and the amount plus tax is 151.33 + 19.67 = 171.00.
        assertEquals("228 171.00 151.33 19.67 19.00", row.getBigDecimal("approvebaseqty") + " " + row.getBigDecimal("taxamount") + " "
                + row.getBigDecimal("amount") + " " + row.getBigDecimal("tax") + " " + row.getBigDecimal("discountamount"));
        DynamicObject order = order(1);
        // The header total 171.00 matches the row's tax amount. It splits into the 85.50 used from
        // the receipt row and the 85.50 still unreceived.
        assertEquals("B 19 171.00 85.50 85.50", order.getString("billstatus") + " " + order.getBigDecimal("sumqty") + " " + order.getBigDecimal("sumtaxamount")
                + " " + order.getDynamicObjectCollection("recentryentity").get(0).getBigDecimal("usedamount") + " " + order.getBigDecimal("sumunrecamount"));
        assertEquals("C", order(2).getString("billstatus"));
        // The account's occupied amount equals order 1's current used amount of 85.50.
        assertEquals("85.50", TestStore.stored("ocdbd_rebateaccount", 501).getBigDecimal("occupiedamount").toPlainString());
    }

    /** 调增10：按比例四舍五入多出的1从最大行扣回（31.5→32→31、17.64→18）；无可调配的单或订单被他人锁定时不改数量 */
    @Test
    void increaseNoneToChangeAndLockedOrder() throws IOException {
        // An increase of 10 takes the two orders from 39 to 31 + 18 = 49.
        change("ocbsoc_saleorderbatchedit", 900, b -> b.set("changevalue", 10));
        batchEdit();
        assertEquals("[31, 18, 40, 36]", qtys());

        // Reloading undoes the previous edit so that each scenario starts again from 25 and 14.
        load();
        change("ocbsoc_saleorderbatchedit", 900, b -> b.set("changeqty", 40));
        change(ENTITY, 1, o -> o.set("iscontrolorderqty", false));
        change(ENTITY, 2, o -> o.set("iscontrolorderqty", false));
        // With neither order marked for quantity control, the edit leaves 25 and 14 unchanged even
        // though changeqty was altered.
        batchEdit();
        assertEquals("[25, 14, 40, 36]", qtys());

        load();
        // The lock request uses the same entity, operation key and group as the edit, so it
        // conflicts with the edit's own lock on order 2.
        Map<String, Object> lock = new HashMap<>();
        lock.put("dataObjId", "2");
        lock.put("entityKey", ENTITY);
        lock.put("operationKey", "batchedit");
        lock.put("groupId", "default_netctrl");
        List<Map<String, Object>> locks = Collections.singletonList(lock);
        DataMutex.create().batchrequire(locks);
        try {
            batchEdit();
            // Order 1 keeps 25 as well, not only the locked order 2. A locked order stops the
            // whole change.
            assertEquals("[25, 14, 40, 36]", qtys());
        } finally {
            // The lock is released in finally so that a failed assertion cannot leave it held for
            // the rest of the test or for later tests.
            DataMutex.create().batchRelease(locks);
        }
        batchEdit();
        // Once released, the same edit applies the usual 19 and 10. This shows the blocked run
        // left neither changes nor locks behind.
        assertEquals("[19, 10, 40, 36]", qtys());
    }

    /** 分组失败（重新提交时账户不足）回滚该组并在进度中报出；数量计算异常时释放订单的锁，再次修改不被锁住 */
    @Test
    void failedEditIsReportedAndUnlocks() throws IOException {
        // Removing log 901 and resetting account 501 to a balance of 50 with nothing occupied
        // makes the resubmission inside the edit fail.
        DataStore.delete("ocdbd_rebateaccountlog", 901);
        change("ocdbd_rebateaccount", 501, a -> {
            a.set("balance", 50);
            a.set("occupiedamount", 0);
        });
        assertEquals("批量修改失败:SO001:资金池账户可用余额不足。", batchEditMessage());
        // The failed group is rolled back, so both orders keep their quantities.
        assertEquals("[25, 14, 40, 36]", qtys());

        load();
        // Zero approved quantities on both orders make the quantity calculation fail during this
        // run.
        change(ENTITY, 1, o -> o.getDynamicObjectCollection("itementry").get(0).set("approveqty", 0));
        change(ENTITY, 2, o -> o.getDynamicObjectCollection("itementry").get(0).set("approveqty", 0));
        batchEdit();
        load();
        batchEdit();
        // After reloading, the edit is not blocked by the failed run and gives 19 and 10, so the
        // failed run released its order locks.
        assertEquals("[19, 10, 40, 36]", qtys());
    }

    /** 调减补足差额时跳过排在前面的零数量行；指定库存组织时同一行匹配的交付计划按合计调整（25 → 19，计划 11、8） */
    @Test
    void shortfallSkipsZeroRowsAndStockOrgSumsPlanRows() throws IOException {
        change(ENTITY, 2, o -> {
            // The appended row copies the item and unit but sets no quantity. The expected result
            // matches the plain case.
            DynamicObject zero = o.getDynamicObjectCollection("itementry").addNew();
            zero.set("itemid", o.getDynamicObjectCollection("itementry").get(0).get("itemid"));
            zero.set("unit", o.getDynamicObjectCollection("itementry").get(0).get("unit"));
        });
        batchEdit();
        assertEquals("[19, 10, 40, 36]", qtys());

        load();
        // Stock organisation 10 limits which plan rows take part. Order 1's matching plans still
        // total 11 + 8 = 19.
        change("ocbsoc_saleorderbatchedit", 900, b -> DynamicObjectUtils.setDynamicObjectLPkValue(b, "stockorg", 10));
        batchEdit();
        assertEquals("[19, 10, 40, 36] [11, 8]", qtys() + " " + plans(1));
    }

    /** 只有本行来源于销售订单时才改源订单：来源于预售单的行不改同号的销售订单 */
    @Test
    void onlyRowsSourcedFromSaleOrderChangeTheirSource() {
        change(ENTITY, 2, o -> {
            DynamicObject row = o.getDynamicObjectCollection("itementry").get(0);
            // Row 0 now points at an advance order 3, and the new row points at sale order 3. Only
            // the new row would change its source.
            row.set("srcbillentity", "ocbsoc_advanceorder");
            row.set("srcbillid", 3);
            row.set("srcbillentryid", 31);
            DynamicObject other = o.getDynamicObjectCollection("itementry").addNew();
            other.set("srcbillentity", "ocbsoc_saleorder");
            other.set("srcbillid", 3);
            other.set("srcbillentryid", 32);
        });
        batchEdit();
        // The result matches the plain case, and the order stored third keeps 40.
        assertEquals("[19, 10, 40, 36]", qtys());
    }

    /** 同一订单两行该商品（30、20）调减10：订单只锁、只算一次，两行为24、16 */
    @Test
    void orderWithTwoRowsOfTheItemIsEditedOnce() {
        change(ENTITY, 2, o -> {
            DynamicObject row = o.getDynamicObjectCollection("itementry").get(0);
            row.set("approveqty", 30);
            row.getDynamicObjectCollection("subentryentity").get(0).set("sub_qty", 30);
            DynamicObject second = o.getDynamicObjectCollection("itementry").addNew();
            second.set("itemid", row.get("itemid"));
            second.set("unit", row.get("unit"));
            second.set("approveqty", 20);
            // The two rows hold 30 + 20 = 50 of the item. A cut of 10 leaves 40, which split 30 :
            // 20 gives 24 and 16.
            second.getDynamicObjectCollection("subentryentity").addNew().set("sub_qty", 20);
        });
        // Dropping the first batch-edit entry leaves only the remaining entries to drive this
        // edit.
        change("ocbsoc_saleorderbatchedit", 900, b -> b.getDynamicObjectCollection("entryentity").remove(0));
        batchEdit();
        assertEquals("[24, 16]", order(2).getDynamicObjectCollection("itementry").stream()
                .map(r -> r.getBigDecimal("approveqty").toPlainString()).collect(Collectors.toList()).toString());
    }

    /** 交付计划按比例取整后的差额逐行补足：3、5、2 改为13 时 4、7、3 的多出1从第一行扣回 */
    @Test
    void planRowsRepairRoundingInListOrder() {
        change(ENTITY, 2, o -> {
            DynamicObject row = o.getDynamicObjectCollection("itementry").get(0);
            row.set("approveqty", 10);
            row.getDynamicObjectCollection("subentryentity").get(0).set("sub_qty", 3);
            row.getDynamicObjectCollection("subentryentity").addNew().set("sub_qty", 5);
            row.getDynamicObjectCollection("subentryentity").addNew().set("sub_qty", 2);
        });
        change("ocbsoc_saleorderbatchedit", 900, b -> {
            b.set("changevalue", 3);
            b.getDynamicObjectCollection("entryentity").remove(0);
        });
        batchEdit();
        // Only the first plan loses the extra unit. The other two keep their rounded 7 and 3.
        assertEquals("[3, 7, 3]", plans(2).toString());
    }

    /** 修复数据：购销订单行下推的订单批准数量不同，源行取下游的批准数量，组合子行按要货数量比例随之变化 */
    @Test
    void fixDataTakesTargetApproveQty() {
        // fixdata runs on order 3 alone and rewrites its stored rows in place.
        OperationServiceHelper.executeOperate("fixdata", ENTITY, new Object[]{3L}, OperateOption.create());
        List<DynamicObject> rows = order(3).getDynamicObjectCollection("itementry");
        // The second row's 72 is twice the first row's 36. The header tax total is recomputed to
        // 360.00.
        assertEquals("36 72 360.00", rows.get(0).getBigDecimal("approveqty") + " " + rows.get(1).getBigDecimal("approveqty") + " "
                + order(3).getBigDecimal("sumtaxamount"));
    }
}
