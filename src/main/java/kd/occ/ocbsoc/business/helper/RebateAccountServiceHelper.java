package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 资金池：按单据过账账户变更并记日志；余额模式下事务后按订单过账余额变更，失败时按日志回退。
 */
public class RebateAccountServiceHelper {

    public static void balanceUpdate(DynamicObject[] bills, String operationKey, OperateOption option) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    public static void balanceRollback(DynamicObject[] bills, String operationKey, Map<String, Object> param) {
        throw new UnsupportedOperationException("sale order close and reopen");
    }

    /**
     * 按单据过账资金池账户（ocdbd_rebateaccount）变更，每条记录写一行日志（ocdbd_rebateaccountlog）。
     * 一张单据的记录全部过账或全部不过账：账户不存在，或使用/占用后可用余额（余额 - 占用金额）小于0时，该单据不过账。
     *
     * @param records   账户变更记录
     * @param operation 操作编码，记入日志
     * @return 不能过账的单据id → 错误信息
     */
    public static Map<Long, String> updateAccount(List<AccountRecord> records, String operation) {
        Map<Long, List<AccountRecord>> billId2Records = new LinkedHashMap<>();
        for (AccountRecord record : records) {
            billId2Records.computeIfAbsent(record.getBillId(), k -> new ArrayList<>()).add(record);
        }
        Map<String, DynamicObject> accountMap = new HashMap<>();
        List<DynamicObject> logList = new ArrayList<>();
        Map<Long, String> errorMap = new HashMap<>();
        for (Map.Entry<Long, List<AccountRecord>> entry : billId2Records.entrySet()) {
            // 单据过账前的账户余额与占用金额，失败时恢复
            Map<DynamicObject, BigDecimal[]> before = new HashMap<>();
            List<DynamicObject> billLogs = new ArrayList<>();
            for (AccountRecord record : entry.getValue()) {
                DynamicObject account = getAccount(accountMap, record);
                if (account == null) {
                    errorMap.put(entry.getKey(), "资金池账户不存在。");
                    break;
                }
                before.putIfAbsent(account, new BigDecimal[]{account.getBigDecimal("balance"), account.getBigDecimal("occupiedamount")});
                if (!change(account, record)) {
                    errorMap.put(entry.getKey(), "资金池账户可用余额不足。");
                    break;
                }
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccountlog");
                DynamicObjectUtils.setDynamicObjectLPkValue(log, "account", DynamicObjectUtils.getPkValue(account));
                log.set("billentity", record.getBillEntity());
                log.set("billid", record.getBillId());
                log.set("recentryid", record.getEntryId());
                log.set("amount", record.getAmount());
                log.set("updatetype", record.getUpdateType().name());
                log.set("operation", operation);
                billLogs.add(log);
            }
            if (errorMap.containsKey(entry.getKey())) {
                for (Map.Entry<DynamicObject, BigDecimal[]> accountBefore : before.entrySet()) {
                    accountBefore.getKey().set("balance", accountBefore.getValue()[0]);
                    accountBefore.getKey().set("occupiedamount", accountBefore.getValue()[1]);
                }
            } else {
                logList.addAll(billLogs);
            }
        }
        SaveServiceHelper.save(accountMap.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        return errorMap;
    }

    /**
     * @return 记录的资金池账户（结算组织、渠道、账户类型、币种），没有时 null
     */
    private static DynamicObject getAccount(Map<String, DynamicObject> accountMap, AccountRecord record) {
        String key = record.getSettleOrgId() + "_" + record.getChannelId() + "_" + record.getAccountTypeId() + "_" + record.getCurrencyId();
        if (!accountMap.containsKey(key)) {
            QFilter filter = new QFilter("settleorg", "=", record.getSettleOrgId())
                    .and("channel", "=", record.getChannelId())
                    .and("accounttype", "=", record.getAccountTypeId())
                    .and("currency", "=", record.getCurrencyId());
            DynamicObject[] accounts = BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", filter.toArray());
            if (accounts.length == 0) {
                return null;
            }
            accountMap.put(key, accounts[0]);
        }
        return accountMap.get(key);
    }

    /**
     * 使用减余额，使用释放加余额；占用加占用金额，占用释放减占用金额
     *
     * @return 释放，或使用/占用后可用余额不小于0
     */
    private static boolean change(DynamicObject account, AccountRecord record) {
        BigDecimal amount = record.getAmount();
        switch (record.getUpdateType()) {
            case useAmount:
                account.set("balance", account.getBigDecimal("balance").subtract(amount));
                break;
            case useAmountRelease:
                account.set("balance", account.getBigDecimal("balance").add(amount));
                return true;
            case occupyAmount:
                account.set("occupiedamount", account.getBigDecimal("occupiedamount").add(amount));
                break;
            default:
                account.set("occupiedamount", account.getBigDecimal("occupiedamount").subtract(amount));
                return true;
        }
        return account.getBigDecimal("balance").compareTo(account.getBigDecimal("occupiedamount")) >= 0;
    }
}
