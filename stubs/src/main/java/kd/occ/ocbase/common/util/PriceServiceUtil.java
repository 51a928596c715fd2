/* Replacement for the base library kd.occ.ocbase: batch price fetching. */
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.Map;

import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

public class PriceServiceUtil {

    /**
     * @return 取价参数唯一键 -> 取价结果
     */
    public static Map<String, PriceFetchResult> batchGetItemPrice(List<PriceFetchParam> params) {
        throw new UnsupportedOperationException("sale order save");
    }
}
