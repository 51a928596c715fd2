/*
 * Runs close, unclose, entryclose and entryunclose on sale order 1 and tracks the occupied amount
 * of account 501 along with its log. run turns "name=value" arguments into option variables and
 * returns the success ids followed by the messages. state packs the header close status, the row
 * statuses and the occupied amount into one string. Saving an ocbase_sysparam record through
 * newParam changes the settings used by later runs in the same test.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.opplugin.TestStore;

/** 已提交订单（明细返利金额30、20，行13为行11的组合子行）占用账户50 */
class SaleOrderCloseOpTest {

    @BeforeEach
    void load() throws IOException {
        TestStore.load("src/test/resources/saleorder/saleorder_close.json");
    }

    /** @return 成功ID与提示 */
    private static String run(String operation, Object id, String... vars) {
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            // The name ends at the first '=' and the value is everything after it, so a value may
            // itself contain '='.
            option.setVariableValue(var.substring(0, var.indexOf('=')), var.substring(var.indexOf('=') + 1));
        }
        OperationResult result = OperationServiceHelper.executeOperate(operation, "ocbsoc_saleorder", new Object[]{id}, option);
        return result.getSuccessPkIds() + result.getAllErrorOrValidateInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList()).toString();
    }

    /** @return 整单关闭状态、各行关闭状态、账户占用金额 */
    private static String state() {
        DynamicObject order = TestStore.stored("ocbsoc_saleorder", 1);
        // Row statuses are joined without a separator in stored row order, so "ABA" means only the
        // second row is closed. stripTrailingZeros prints 50.00 as 50.
        return order.getString("closestatus") + " " + order.getDynamicObjectCollection("itementry").stream().map(r -> r.getString("rowclosestatus"))
                .collect(Collectors.joining()) + " " + TestStore.stored("ocdbd_rebateaccount", 501).getBigDecimal("occupiedamount").stripTrailingZeros().toPlainString();
    }

    /** 关闭释放占用并记日志，反关闭重新占用；未关闭的订单不反关闭；账户不足时不反关闭 */
    @Test
    void closeReleasesAndUncloseOccupies() {
        assertEquals("[][单据状态不满足该操作的执行条件。]", run("unclose", 1L));
        assertEquals("A AAA 50", state());
        assertEquals("[1][]", run("close", 1L));
        assertEquals("B AAA 0", state());
        // The second stored log entry is the one written by this close.
        DynamicObject log = DataStore.all("ocdbd_rebateaccountlog").get(1);
        assertEquals("close occupyAmountRelease 50", log.getString("operation") + " " + log.getString("updatetype") + " " + log.getBigDecimal("amount"));
        assertEquals("[1][]", run("unclose", 1L));
        assertEquals("A AAA 50", state());

        run("close", 1L);
        TestStore.change("ocdbd_rebateaccount", 501, a -> a.set("balance", 30));
        // A balance of 30 cannot cover the 50 that unclose would occupy again, so the order stays
        // closed with nothing occupied.
        assertEquals("[][SO001:资金池账户可用余额不足。]", run("unclose", 1L));
        assertEquals("B AAA 0", state());
    }

    /** 行关闭只释放所选行的分摊并关闭组合子行；整单反关闭不占用已关闭行的分摊；行反关闭重新占用 */
    @Test
    void entryCloseReleasesRowShares() {
        assertEquals("[1][]", run("entryclose", 12L));
        // Closing row 12 releases its share of 20, so 50 falls to 30.
        assertEquals("A ABA 30", state());
        run("close", 1L);
        run("unclose", 1L);
        assertEquals("A ABA 30", state());
        run("entryclose", 11L);
        // Closing row 11 also closes its child row 13 and releases its 30, leaving 0.
        assertEquals("A BBB 0", state());
        run("entryunclose", 11L);
        run("entryunclose", 12L);
        assertEquals("A AAA 50", state());

        DataStore.save(new DynamicObject[]{newParam(false)});
        run("entryclose", 11L);
        // With rebate amounts switched off by newParam(false), rows 11 and 13 close but the 50
        // stays occupied.
        assertEquals("A BAB 50", state());
    }

    /** 余额模式：事务结束时过账；被拒的行反关闭不动账户与日志，也不回退之前已生效的行反关闭 */
    @Test
    void balanceModelPostsAfterTransactionAndRefusedRunChangesNothing() {
        DataStore.save(new DynamicObject[]{newParam(true)});
        run("entryclose", 12L);
        assertEquals("[1][]", run("entryclose", 11L));
        assertEquals("A BBB 0", state());
        run("entryunclose", 12L);
        // Reopening row 12 occupies its 20 again while rows 11 and 13 stay closed.
        assertEquals("A BAB 20", state());

        TestStore.change("ocdbd_rebateaccount", 501, a -> a.set("balance", 40));
        // Reopening row 11 would add 30 to the 20 already occupied, making 50, which a balance of
        // 40 cannot cover.
        assertEquals("[][SO001:资金池账户可用余额不足。]", run("entryunclose", 11L));
        assertEquals("A BAB 20", state());
        // The log count is unchanged by the refused run.
        assertEquals(4, DataStore.all("ocdbd_rebateaccountlog").size());
    }

    /**
     * The record is saved with id 1. Each test saves a fresh copy to set the mode for its later
     * runs.
     */
    private static DynamicObject newParam(boolean isBalModel) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ocbase_sysparam");
        param.set("id", 1L);
        param.set("userebateamount", isBalModel);
        param.set("enablebalmodel", isBalModel);
        return param;
    }
}
