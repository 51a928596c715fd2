/* Replacement for the base library kd.occ.ocbase: the system parameters (the single ocbase_sysparam record). */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SysParamsUtil {

    /** 是否启用余额模式 */
    public static boolean isEnableBalModel() {
        return getBoolean("enablebalmodel");
    }

    /** 是否使用返利金额 */
    public static boolean isUseRebateAmount() {
        return getBoolean("userebateamount");
    }

    /** 是否合并取价 */
    public static boolean isMerGetPrice() {
        return getBoolean("mergetprice");
    }

    /** 订单数量是否允许为0 */
    public static boolean isOrderQtyZero() {
        return getBoolean("orderqtyzero");
    }

    /**
     * 低价校验
     *
     * @return "0" 不控制，"1" 提示，"2" 报错；未设置时 "0"
     */
    public static String isLowPriceCheck() {
        String value = DynamicObjectUtils.getString(loadParam(), "lowpricecheck");
        return StringUtils.isEmpty(value) ? "0" : value;
    }

    private static boolean getBoolean(String key) {
        return DynamicObjectUtils.getBoolean(loadParam(), key);
    }

    /**
     * @return 系统参数，没有时 null
     */
    private static DynamicObject loadParam() {
        DynamicObject[] params = BusinessDataServiceHelper.load("ocbase_sysparam", "id", null);
        return params.length == 0 ? null : params[0];
    }
}
