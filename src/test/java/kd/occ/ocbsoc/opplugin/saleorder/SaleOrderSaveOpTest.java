/*
 * Runs the save operation on sale order 1 from a JSON fixture and checks what it derives and
 * stores: the unique-uuid record, plan and reserve rows, header totals, the account type and the
 * promotion row link. It also checks the validation messages for empty, zero-quantity, duplicate,
 * out-of-window and under-priced orders. save passes "name=value" arguments as option variables,
 * and messages joins every error text with "|". Tests change fixture or parameter records before
 * saving and read the stored order back afterwards.
 */
package kd.occ.ocbsoc.opplugin.saleorder;

import static kd.occ.ocbsoc.opplugin.TestStore.change;
import static kd.occ.ocbsoc.opplugin.TestStore.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbsoc.opplugin.TestStore;

class SaleOrderSaveOpTest {

    @BeforeEach
    void load() throws IOException {
        TestStore.load("src/test/resources/saleorder/saleorder_save.json");
    }

    private OperationResult save(String... vars) {
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            // Each argument must be a name=value pair. The text before the first '=' becomes the
            // variable name and the text after it the value.
            option.setVariableValue(var.split("=")[0], var.split("=")[1]);
        }
        return OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", new Object[]{1L}, option);
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.joining("|"));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // BigDecimal.equals also compares scale, so both sides drop trailing zeros first;
        // otherwise 2 and 2.00 would not match.
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), actual.stripTrailingZeros());
    }

    /** 新单保存：防重uuid、按可销量最多的仓库匹配交付计划、预留、表头汇总、账户类型、促销行关联明细主键 */
    @Test
    void saveNewOrder() {
        assertEquals("[1]", save().getSuccessPkIds().toString());

        DynamicObject order = stored("ocbsoc_saleorder", 1);
        // Exactly one unique-record carries this order's uuid.
        assertEquals(1, DataStore.all("ocbsoc_saleorderunique").stream().filter(u -> u.getLong("uuid") == order.getLong("uuid")).count());
        DynamicObjectCollection rows = order.getDynamicObjectCollection("itementry");
        // The first row gets one plan row in warehouse 12 for its 2 units, and the reserve row
        // points at that plan's key.
        DynamicObject plan = rows.get(0).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(12L, plan.getLong("sub_warehouseid"));
        assertAmount("2", plan.getBigDecimal("sub_qty"));
        // The second row ends up with no plan rows.
        assertTrue(rows.get(1).getDynamicObjectCollection("subentryentity").isEmpty());
        DynamicObjectCollection reserves = order.getDynamicObjectCollection("reserveentity");
        assertEquals(1, reserves.size());
        assertEquals(plan.getPkValue(), reserves.get(0).get("subentryid"));
        assertAmount("2", order.getBigDecimal("sumqty"));
        assertAmount("70", order.getBigDecimal("sumreceivableamount"));
        // The header shows 70 receivable and 40 unreceived, with a quantity total of 2.
        assertAmount("40", order.getBigDecimal("sumunrecamount"));
        assertEquals("A", order.getString("rebateaccounttype"));
        assertEquals(12L, order.getDynamicObjectCollection("promotion_entry").get(0).getLong("orderentryid"));
    }

    @Test
    void forcedUuidAlreadyStoredIsRefused() {
        // The first save stores the order's uuid, so the forced second save finds it already
        // present.
        save();
        OperationResult result = save("forceuuid=true");

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("SO001:要货订单已存在，请勿重复操作。", messages(result));
    }

    @Test
    void orderWithoutRowsOrQuantityIsRefused() {
        change("ocbsoc_saleorder", 1, o -> o.getDynamicObjectCollection("itementry").get(0).set("approveqty", 0));
        // A zero approved quantity is refused with the row number counted from 1.
        assertEquals("第1行商品明细中的批准数量不能为0。", messages(save()));

        change("ocbsoc_saleorder", 1, o -> o.getDynamicObjectCollection("itementry").clear());
        // With the rows cleared, the order is refused for having no row at all.
        assertEquals("至少要有一条商品明细分录。", messages(save()));
    }

    /** 下单时间：当前时间不在窗口内拒绝，在窗口内通过 */
    @Test
    void saveOnlyInsideOrderTimeWindow() {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ocdbd_customerparams");
        DynamicObjectUtils.setDynamicObjectLPkValue(param, "saleorg", 10);
        param.set("byocbsoc", true);
        DynamicObject window = param.getDynamicObjectCollection("timeentity").addNew();
        window.set("operation", "save");
        // The window sets only an end of 1 second into the day, so a save at almost any time falls
        // outside it.
        window.set("endtimemillis", 1);
        DataStore.save(new DynamicObject[]{param});
        assertEquals("当前时间超出下单时间范围，不允许下单，请联系管理员", messages(save()));

        // 86399 is the last second of a day counted in seconds, which stretches the window over
        // the rest of the day.
        change("ocdbd_customerparams", param.getLong("id"), p -> p.getDynamicObjectCollection("timeentity").get(0).set("endtimemillis", 86399));
        assertEquals("[1]", save().getSuccessPkIds().toString());
    }

    /** 导入：未定价的行按价目表取价，低于最低限价（参数2）时整单不保存 */
    @Test
    void importFetchesPriceAndChecksLowestPrice() {
        DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("ocbase_sysparam");
        // Low-price check "2" makes any row below its lowest price stop the whole order.
        sysParam.set("lowpricecheck", "2");
        DataStore.save(new DynamicObject[]{sysParam});
        // A zero tax price marks the row as unpriced, so the import run fetches its price from the
        // price list.
        change("ocbsoc_saleorder", 1, o -> o.getDynamicObjectCollection("itementry").get(0).set("taxprice", 0));
        OperationResult result = save("importtype=true");
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("第1行商品明细中的含税单价低于最低限价", messages(result));

        // Raising price list 61 to 9 puts the fetched price above the lowest price of 8, so the
        // same import now saves.
        change("ocdbd_pricelist", 61, p -> p.set("taxprice", 9));
        assertEquals("[1]", save("importtype=true").getSuccessPkIds().toString());
        DynamicObject order = stored("ocbsoc_saleorder", 1);
        DynamicObject row = order.getDynamicObjectCollection("itementry").get(0);
        assertAmount("9", row.getBigDecimal("taxprice"));
        assertAmount("8", row.getBigDecimal("lowestprice"));
        // With the fetched price of 9, the receivable total becomes 68.
        assertAmount("68", order.getBigDecimal("sumreceivableamount"));
    }

    /** 交付计划行商品与明细不同时同步商品、单位并按单位换算重算基本数量；供应关系非A为账户类型B */
    @Test
    void planRowOfChangedItemIsRecalculated() {
        change("ocbsoc_saleorder", 1, o -> {
            o.set("supplyrelation", "B");
            DynamicObject plan = o.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity").addNew();
            // The plan row names item 999 and quantity 3. Save replaces the item with the row's
            // item 100.
            DynamicObjectUtils.setDynamicObjectLPkValue(plan, "sub_itemid", 999);
            DynamicObjectUtils.setDynamicObjectLPkValue(plan, "sub_stockorgid", 10);
            plan.set("sub_qty", 3);
        });
        save();

        DynamicObject order = stored("ocbsoc_saleorder", 1);
        DynamicObject plan = order.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(100L, plan.getLong("sub_itemid"));
        assertEquals(2L, plan.getLong("sub_baseunitid"));
        // The 3 plan units become 36 base units in base unit 2, which is 12 base units per unit.
        assertAmount("36", plan.getBigDecimal("sub_baseqty"));
        // Supply relation B leads to account type B.
        assertEquals("B", order.getString("rebateaccounttype"));
    }
}
