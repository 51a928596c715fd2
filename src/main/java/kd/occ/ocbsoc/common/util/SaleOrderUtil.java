package kd.occ.ocbsoc.common.util;

import java.util.List;

/**
 * 销售订单工具：操作需加载的字段。
 */
public class SaleOrderUtil {

    public static List<String> getSaleOrderSelectorLis() {
        throw new UnsupportedOperationException("sale order save");
    }
}
