package kd.occ.ocbsoc.business.helper;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资金池余额模式：事务后按订单过账余额变更，失败时按日志回退。
 */
public class RebateAccountServiceHelper {

    public static void balanceUpdate(DynamicObject[] bills, String operationKey, OperateOption option) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    public static void balanceRollback(DynamicObject[] bills, String operationKey, Map<String, Object> param) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }
}
