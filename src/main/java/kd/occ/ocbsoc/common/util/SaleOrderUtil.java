/*
 * Returns the field keys that sale order operations read, as one flat list. The list covers the
 * header fields and the item, delivery plan, reserve, receipt offset and promotion entries, with
 * each entry key placed before the keys of its row fields.
 */
package kd.occ.ocbsoc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 销售订单工具：操作需加载的字段。
 */
public class SaleOrderUtil {

    /**
     * @return 销售订单操作插件及帮助类读取的字段（每次返回新列表）
     */
    public static List<String> getSaleOrderSelectorLis() {
        // Arrays.asList gives a fixed-size view, and copying it into a new ArrayList lets a caller
        // add or remove keys. Because each call builds its own list, one caller's changes never
        // reach another caller.
        return new ArrayList<>(Arrays.asList(
                // 表头
                "billno", "billstatus", "uuid", "supplyrelation", "rebateaccounttype", "saleorgid", "settleorgid",
                "orderchannelid", "settlecurrencyid", "orderdate", "billtypeid", "billtypedata", "pursalemodel",
                "sourceapply", "accountusemodel", "closestatus", "sumqty", "sumreceivableamount", "sumunrecamount",
                // 商品明细
                "itementry", "seq", "itemid", "saleattrid", "unit", "baseunit", "assistunitid", "approveqty",
                "approvebaseqty", "taxprice", "actualtaxprice", "lowestprice", "taxamount", "ispresent",
                "combineparentid", "rowclosestatus", "recdiscount", "srcbillid", "srcbillentryid", "srcbillentity",
                "entryreceivechannelid", "entrycontactname", "entrytelephone", "entryaddressid", "entrydetailaddress",
                // 交付计划
                "subentryentity", "sub_itemid", "sub_saleattrid", "sub_stockorgid", "sub_warehouseid", "sub_unitid",
                "sub_baseunitid", "sub_assistunitid", "sub_qty", "sub_baseqty", "sub_assistqty",
                // 预留、收款抵扣、促销
                "reserveentity", "recentryentity", "receiptoffsetid", "accounttypeid", "usedamount",
                "autouserebateamount", "isshareoffset", "promotion_entry", "orderentryid"));
    }
}
