/*
 * Runs the save and delete operations of ocbsoc_delivery_record through OperationServiceHelper,
 * with the fixture file loaded before each test. After each run the tests read the store back to
 * check several things: lot, serial number and logistic records, the delivery rows on sale order
 * 10, and the status of out bills 800 and 801. The tests rely on fixture contents: records 1 to 3,
 * where record 3 is signed, sale order 10 with one delivery row whose entry id is 999, and out
 * bills 800 and 801, which start at status C.
 */
package kd.occ.ocbsoc.opplugin.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.opplugin.TestStore;

class DeliveryRecordPluginTest {

    @BeforeEach
    void load() throws IOException {
        // Loading the fixture again before each test gives every test the same records, whatever
        // the earlier tests saved or deleted.
        TestStore.load("src/test/resources/delivery/deliveryrecords.json");
    }

    private OperationResult run(String operation, Object... ids) {
        // The ids are passed as primary keys with default options. Callers read the result's
        // success ids and error infos instead of expecting an exception.
        return OperationServiceHelper.executeOperate(operation, "ocbsoc_delivery_record", ids, OperateOption.create());
    }

    private List<DynamicObject> deliveryRows() {
        // The sale order is read from the store on each call, so the rows always show the latest
        // saved state. The path is the first item entry of order 10 and then its deliverysubentity
        // rows.
        return TestStore.stored("ocbsoc_saleorder", 10).getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("deliverysubentity");
    }

    /** save twice creates lot, serial number, logistic record and order rows once; delete takes them all back and unaudits the out bills */
    @Test
    void saveTwiceThenDelete() {
        run("save", 1L);
        // A second save of the same record must still succeed. The counts below then prove it
        // added nothing more: one lot, one serial number, one logistic record and three delivery
        // rows.
        assertEquals("[1]", run("save", 1L).getSuccessPkIds().toString());

        DynamicObject record = TestStore.stored("ocbsoc_delivery_record", 1);
        assertEquals("B", record.getString("billstatus"));
        assertEquals("1", record.getString("distributionstatus"));
        List<DynamicObject> lots = DataStore.all("ococic_lot");
        List<DynamicObject> sns = DataStore.all("ococic_snmainfile");
        assertEquals(1, lots.size());
        assertEquals(1, sns.size());
        // The serial number file points at the lot made in the same save, and the record's detail
        // row points at both of them.
        assertEquals(lots.get(0).getPkValue(), sns.get(0).get("lot_id"));
        DynamicObject row = record.getDynamicObjectCollection("deliverydetail").get(0);
        assertEquals(lots.get(0).getPkValue(), row.get("ociclot_id"));
        assertEquals(sns.get(0).getPkValue(), row.getDynamicObjectCollection("snentity").get(0).get("snmainfile_id"));
        assertEquals(1, DataStore.all("ocbsoc_logisticrecord").size());
        // Sale order 10 starts with one row, so a count of three means the save added two rows.
        // The row at index 1 carries the new lot.
        assertEquals(3, deliveryRows().size());
        assertEquals(lots.get(0).getPkValue(), deliveryRows().get(1).get("deliveryociclot_id"));

        assertEquals("[1]", run("delete", 1L).getSuccessPkIds().toString());
        // Delete must remove every lot, serial number and logistic record the save created, so
        // their combined count is 0.
        assertEquals(0, DataStore.all("ococic_lot").size() + DataStore.all("ococic_snmainfile").size()
                + DataStore.all("ocbsoc_logisticrecord").size());
        assertEquals(1, deliveryRows().size());
        // Only the fixture row with entry id 999 is left, so delete removed exactly the rows the
        // save added.
        assertEquals(999L, deliveryRows().get(0).getLong("deliveryrecordentryid"));
        assertEquals("A", TestStore.stored("ococic_channeloutbill", 800).getString("billstatus"));
        assertEquals("A", TestStore.stored("ococic_channeloutbill", 801).getString("billstatus"));
    }

    /** a logistic number used by another record: the record saves, its id leaves the successes with the error */
    @Test
    void logisticNumberOfAnotherRecordIsAnError() {
        run("save", 1L);
        // Record 2 repeats record 1's logistic number after record 1 has been saved.
        OperationResult result = run("save", 2L);

        assertEquals("[]", result.getSuccessPkIds().toString());
        assertEquals(2L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("B", TestStore.stored("ocbsoc_delivery_record", 2).getString("billstatus"));
        // The only logistic record still belongs to record 1, even though record 2's status became
        // B.
        assertEquals(1L, DataStore.all("ocbsoc_logisticrecord").get(0).getLong("billid"));
    }

    /** an out bill that is not audited fails its unaudit: the failure is reported and nothing is deleted or unaudited */
    @Test
    void deleteReportsFailedUnaudit() {
        run("save", 1L);
        // Out bill 800 is moved back to status A so that its unaudit fails during the delete.
        TestStore.change("ococic_channeloutbill", 800, b -> b.set("billstatus", "A"));
        OperationResult result = run("delete", 1L);

        assertEquals("[]", result.getSuccessPkIds().toString());
        assertEquals("出库单反审核失败：单据状态不满足该操作的执行条件。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // All three records and the lot remain, and out bill 801 stays at C. So a single failed
        // unaudit stops the whole delete, and no other out bill is unaudited.
        assertEquals(3, DataStore.all("ocbsoc_delivery_record").size());
        assertEquals(1, DataStore.all("ococic_lot").size());
        assertEquals(3, deliveryRows().size());
        assertEquals("C", TestStore.stored("ococic_channeloutbill", 801).getString("billstatus"));
    }

    /** one signed record in the batch refuses the whole delete */
    @Test
    void signedRecordIsNotDeleted() {
        // Record 3 is signed, so a batch of records 1 and 3 fails as a whole. Record 1 is not
        // deleted and out bill 800 keeps status C.
        OperationResult result = run("delete", 1L, 3L);

        assertEquals("[]", result.getSuccessPkIds().toString());
        assertEquals("已经签收发货记录不允许删除！", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(3, DataStore.all("ocbsoc_delivery_record").size());
        assertEquals("C", TestStore.stored("ococic_channeloutbill", 800).getString("billstatus"));
    }
}
