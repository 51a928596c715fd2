/* Replacement for the base library kd.occ.ocbase: batch price fetching from the price list (ocdbd_pricelist). */
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

public class PriceServiceUtil {

    /**
     * 按商品、单位从价目表（ocdbd_pricelist）取含税单价和最低限价，价目表中没有的参数没有结果
     *
     * @return 取价参数唯一键 -> 取价结果
     */
    public static Map<String, PriceFetchResult> batchGetItemPrice(List<PriceFetchParam> params) {
        Map<String, PriceFetchResult> resultMap = new HashMap<>(params.size());
        for (PriceFetchParam param : params) {
            QFilter filter = new QFilter("item", "=", param.getItemId()).and("unit", "=", param.getUnitId());
            DynamicObject[] prices = BusinessDataServiceHelper.load("ocdbd_pricelist", "id", filter.toArray());
            if (prices.length > 0) {
                PriceFetchResult result = new PriceFetchResult();
                result.setTaxPrice(prices[0].getBigDecimal("taxprice"));
                result.setLowestPrice(prices[0].getBigDecimal("lowestprice"));
                resultMap.put(param.getParamUniKey(), result);
            }
        }
        return resultMap;
    }
}
