/*
 * Runs the unsubmit operation on return orders and checks both the operation result and the bill
 * status saved afterwards. Each test starts from the same JSON fixture, reloaded before it runs.
 * One helper runs the operation and another reads the stored status of one order.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.opplugin.TestStore;

class ReturnOrderUnSubmitOpTest {

    @BeforeEach
    void load() throws IOException {
        // The fixture is reloaded before every test, so the account deleted in the second test
        // does not carry over into the first.
        TestStore.load("example/returnorders.json");
    }

    /**
     * The ids are passed straight through to the operation, so one call submits a whole batch and
     * returns a single result for all of its orders.
     */
    private OperationResult unsubmit(Object... ids) {
        return OperationServiceHelper.executeOperate("unsubmit", "ocbsoc_returnorder", ids, OperateOption.create());
    }

    private String status(long id) {
        return TestStore.stored("ocbsoc_returnorder", id).getString("billstatus");
    }

    /** 100 available: the first order's 60 passes, the second's 40 is not below the 40 left; an order without a prepayment row is not checked */
    @Test
    void unsubmitDrawsOnOneRunningBalance() {
        OperationResult result = unsubmit(1L, 2L, 3L);

        // Order 3 follows the refused order 2 in the same call and still succeeds. A refusal
        // affects only its own order, not the rest of the batch.
        assertEquals("[1, 3]", result.getSuccessPkIds().toString());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(2L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("预付款余额不足，不允许交易。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("A", status(1));
        // The refused order keeps status B while the others move to A, so the refusal also leaves
        // the stored record unchanged.
        assertEquals("B", status(2));
        assertEquals("A", status(3));
    }

    @Test
    void unsubmitWithoutAccountIsRefused() {
        // With account 500 removed there is no balance to draw on. The order is refused with the
        // balance message rather than being passed over as unchecked.
        DataStore.delete("ocdbd_rebateaccount", 500L);

        OperationResult result = unsubmit(1L);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("预付款余额不足，不允许交易。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("B", status(1));
    }
}
