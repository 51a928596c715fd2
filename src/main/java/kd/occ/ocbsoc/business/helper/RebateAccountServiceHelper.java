/*
 * Posts changes to fund-pool accounts. updateAccount is the core: it groups AccountRecords by
 * bill, applies them to cached account objects, keeps a bill's logs or restores the accounts it
 * touched, and then saves all touched accounts and the kept logs and remembers the log ids in a
 * thread-local. balanceUpdate builds close and unclose records for whole bills and throws when any
 * bill fails. balanceRollback reads the logs of this thread's latest updateAccount call for one
 * operation, nets them per account, and posts the reverse through getOccupyRecords. Because the
 * thread-local is replaced on every call, a rollback can reverse only the most recent posting on
 * the same thread.
 */
package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 资金池：按单据过账账户变更并记日志；余额模式下事务后按订单过账余额变更，失败时按日志回退。
 */
public class RebateAccountServiceHelper {
    /** 本线程最近一次 updateAccount 写入的日志ID */
    private static final ThreadLocal<List<Object>> LAST_LOG_IDS = ThreadLocal.withInitial(ArrayList::new);

    /**
     * 余额模式：事务结束时按操作过账订单关闭/反关闭的变更（见 SaleOrderHelper.getCloseAccountRecords：close、entryclose 释放，
     * unclose、entryunclose 重新占用；行操作的明细行取选项 selectedrowcollection 的所选行），日志记操作编码；
     * 有订单不能过账时抛出异常，操作回滚
     */
    public static void balanceUpdate(DynamicObject[] bills, String operationKey, OperateOption option) {
        // Only close and entryclose release; every other key, including unclose and entryunclose,
        // occupies.
        boolean isClose = "close".equals(operationKey) || "entryclose".equals(operationKey);
        List<Long> entryIdList = null;
        // Row operations pass their selected rows as JSON. Without this variable entryIdList stays
        // null, and getCloseAccountRecords treats the call as a whole-order operation.
        if (option.containsVariable("selectedrowcollection")) {
            // Selected rows of all bills go into one id list; getCloseAccountRecords matches only
            // the ids that belong to each bill's own rows.
            entryIdList = SerializationUtils.fromJsonString(option.getVariableValue("selectedrowcollection"), ListSelectedRowCollection.class)
                    .stream().map(row -> Convert.toLong(row.getEntryPrimaryKeyValue())).collect(Collectors.toList());
        }
        List<AccountRecord> recordList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            recordList.addAll(SaleOrderHelper.getCloseAccountRecords(bill, entryIdList, isClose));
        }
        // All bills are posted in a single call with the operation key as the log's operation
        // code, which balanceRollback later filters on.
        Map<Long, String> errorMap = updateAccount(recordList, operationKey);
        if (!errorMap.isEmpty()) {
            // The message lists only the failing bills, one per line as "billno:error".
            throw new KDBizException(Arrays.stream(bills).filter(bill -> errorMap.containsKey(DynamicObjectUtils.getPkValue(bill)))
                    .map(bill -> bill.getString("billno") + ":" + errorMap.get(DynamicObjectUtils.getPkValue(bill))).collect(Collectors.joining("\n")));
        }
    }

    /**
     * 回退单据本次操作在各账户的占用变更：本线程最近一次过账（updateAccount）所写、仍在日志中的该操作编码的日志
     * （操作事务回滚已撤销的不再回退，更早的是已生效的操作），回退记日志，操作编码加 "rollback"
     */
    public static void balanceRollback(DynamicObject[] bills, String operationKey, Map<String, Object> param) {
        List<AccountRecord> recordList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Limits the reversal to logs this thread wrote in its latest updateAccount call under
            // this operation key; logs of earlier operations are left alone.
            QFilter filter = new QFilter("billentity", "=", bill.getDynamicObjectType().getName()).and("billid", "=", bill.getPkValue())
                    .and("id", "in", LAST_LOG_IDS.get()).and("operation", "=", operationKey);
            Map<Long, BigDecimal> amountMap = new HashMap<>();
            for (DynamicObject log : BusinessDataServiceHelper.load("ocdbd_rebateaccountlog", "id", filter.toArray())) {
                BigDecimal amount = log.getBigDecimal("amount");
                // Occupy logs count negative and every other update type counts positive, so the
                // net per account is the change that undoes them. Example: a submit that occupied
                // 100 nets to -100 and becomes a release of 100.
                amountMap.merge(DynamicObjectUtils.getPkValue(log, "account"),
                        AccountUpdateTypeEnum.occupyAmount.name().equals(log.getString("updatetype")) ? amount.negate() : amount, BigDecimal::add);
            }
            recordList.addAll(getOccupyRecords(bill, amountMap));
        }
        // The "rollback" suffix marks these logs, so a later rollback of the original key does not
        // pick them up.
        Map<Long, String> errorMap = updateAccount(recordList, operationKey + "rollback");
        if (!errorMap.isEmpty()) {
            throw new KDBizException(errorMap.values().toString());
        }
    }

    /**
     * @param amountMap 账户ID → 占用变更金额（正数占用，负数占用释放）
     * @return 单据在这些账户的占用/占用释放记录（金额不为0的）
     */
    public static List<AccountRecord> getOccupyRecords(DynamicObject bill, Map<Long, BigDecimal> amountMap) {
        List<AccountRecord> recordList = new ArrayList<>();
        // Account ids in amountMap that match no stored account produce no record.
        QFilter filter = new QFilter("id", "in", new ArrayList<>(amountMap.keySet()));
        for (DynamicObject account : BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", filter.toArray())) {
            BigDecimal amount = amountMap.get(DynamicObjectUtils.getPkValue(account));
            // A zero net is skipped, so an occupy and a release of the same amount cancel out with
            // no posting.
            if (amount.signum() != 0) {
                AccountRecord record = new AccountRecord();
                record.setSettleOrgId(DynamicObjectUtils.getPkValue(account, "settleorg"));
                record.setChannelId(DynamicObjectUtils.getPkValue(account, "channel"));
                record.setAccountTypeId(DynamicObjectUtils.getPkValue(account, "accounttype"));
                record.setCurrencyId(DynamicObjectUtils.getPkValue(account, "currency"));
                // The amount is stored as a positive number, and the update type carries the
                // direction; records built here carry no receipt entry id.
                record.setAmount(amount.abs());
                record.setBillEntity(bill.getDynamicObjectType().getName());
                record.setBillId(DynamicObjectUtils.getPkValue(bill));
                record.setUpdateType(amount.signum() > 0 ? AccountUpdateTypeEnum.occupyAmount : AccountUpdateTypeEnum.occupyAmountRelease);
                recordList.add(record);
            }
        }
        return recordList;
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
        // LinkedHashMap keeps bills in the order their first record appears, and later bills see
        // the balances left by earlier ones.
        Map<Long, List<AccountRecord>> billId2Records = new LinkedHashMap<>();
        for (AccountRecord record : records) {
            billId2Records.computeIfAbsent(record.getBillId(), k -> new ArrayList<>()).add(record);
        }
        // The account cache is shared across bills, so one account object collects the changes of
        // every bill, and every account touched, including restored ones, is saved at the end.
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
                    errorMap.put(entry.getKey(), ResManager.loadKDString("资金池账户不存在。", "RebateAccountServiceHelper_1", "occ-ocbsoc-opplugin", new Object[0]));
                    // Stops this bill at its first failure; its later records are not applied, and
                    // its earlier ones are undone below.
                    break;
                }
                // putIfAbsent keeps the values from the first touch within this bill, so several
                // records on one account still restore to the state before this bill.
                before.putIfAbsent(account, new BigDecimal[]{account.getBigDecimal("balance"), account.getBigDecimal("occupiedamount")});
                // change has already applied the amount when it reports failure, which is why the
                // restore below is needed.
                if (!change(account, record)) {
                    errorMap.put(entry.getKey(), ResManager.loadKDString("资金池账户可用余额不足。", "RebateAccountServiceHelper_2", "occ-ocbsoc-opplugin", new Object[0]));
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
                // Puts balance and occupiedamount of each account the failed bill touched back to
                // their values before that bill, and drops the bill's logs.
                for (Map.Entry<DynamicObject, BigDecimal[]> accountBefore : before.entrySet()) {
                    accountBefore.getKey().set("balance", accountBefore.getValue()[0]);
                    accountBefore.getKey().set("occupiedamount", accountBefore.getValue()[1]);
                }
            } else {
                logList.addAll(billLogs);
            }
        }
        // Restored accounts are saved too; their values equal those before the failed bill, so the
        // save only writes what earlier bills changed.
        SaveServiceHelper.save(accountMap.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        // Replaces the ids rather than adding to them. An empty record list leaves an empty list,
        // which balanceRollback then matches against.
        LAST_LOG_IDS.set(logList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return errorMap;
    }

    /**
     * @return 记录的资金池账户（结算组织、渠道、账户类型、币种），没有时 null
     */
    static DynamicObject getAccount(Map<String, DynamicObject> accountMap, AccountRecord record) {
        // Same key format as ReturnOrderHandler.buildAvailableBalanceAmountKey.
        String key = record.getSettleOrgId() + "_" + record.getChannelId() + "_" + record.getAccountTypeId() + "_" + record.getCurrencyId();
        if (!accountMap.containsKey(key)) {
            QFilter filter = new QFilter("settleorg", "=", record.getSettleOrgId())
                    .and("channel", "=", record.getChannelId())
                    .and("accounttype", "=", record.getAccountTypeId())
                    .and("currency", "=", record.getCurrencyId());
            DynamicObject[] accounts = BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", filter.toArray());
            // A miss is not cached, so every record for a missing account queries again.
            if (accounts.length == 0) {
                return null;
            }
            // When several accounts match, the first one loaded is cached and used.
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
        // The amount is taken as a magnitude; the direction comes only from the update type.
        BigDecimal amount = record.getAmount();
        switch (record.getUpdateType()) {
            case useAmount:
                account.set("balance", account.getBigDecimal("balance").subtract(amount));
                break;
            case useAmountRelease:
                account.set("balance", account.getBigDecimal("balance").add(amount));
                // Releases return true without a check, so they never fail a bill.
                return true;
            case occupyAmount:
                account.set("occupiedamount", account.getBigDecimal("occupiedamount").add(amount));
                break;
            // Covers occupyAmountRelease and any other type not listed above.
            default:
                account.set("occupiedamount", account.getBigDecimal("occupiedamount").subtract(amount));
                return true;
        }
        // Example: balance 100 and occupied 70; occupying 40 gives 110 > 100 and fails, using 20
        // gives balance 80 ≥ 70 and passes, using 40 gives 60 < 70 and fails.
        return account.getBigDecimal("balance").compareTo(account.getBigDecimal("occupiedamount")) >= 0;
    }
}
