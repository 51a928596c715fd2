/* Replacement for the base library kd.occ.ocbase: money use settings and rebate account checks of sale orders. */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

public class RebateServiceHelper {

    /**
     * 资金使用设置（ocdbd_moneyusesetting），按单据类型区分
     *
     * @return 单据类型ID → 控制方式_控制点_控制时点
     */
    public static Map<Long, String> getMoneyUseSettingDataMap(String entity) {
        Map<Long, String> settingMap = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> entry : loadSettingMap().entrySet()) {
            DynamicObject setting = entry.getValue();
            settingMap.put(entry.getKey(), String.join("_", setting.getString("controltype"),
                    setting.getString("controlpoint"), setting.getString("controltime")));
        }
        return settingMap;
    }

    /**
     * 订单预付款校验：控制方式（ControlTypeEnum 名称）、控制时点（ControlTimeEnum 的值）取订单单据类型的资金使用设置，没有时不控制；
     * 有账户类型的收款抵扣行的本次使用金额与自动使用返利金额占用订单结算组织、订货渠道、结算币种下该类型的账户，
     * 各账户可用余额（余额 - 占用金额 + 本单仍占用的金额）都足够时为 PAYMENT。
     * 变更单（ocbsoc_xsaleorder）取源单据类型（srcbilltypeid）的设置，行金额减去原单已使用金额（oldusedamount，已计在账户占用中）
     */
    public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> billDynObjList) {
        return verifyRebateAccountAmount(billDynObjList, false);
    }

    /**
     * 变更单业务校验：同 verifySaleOrderRebateAccountAmount，只计款项行（收款抵扣类型"2"）；本次占用金额为各行金额之和（可小于0）
     */
    public static List<OrderRecCheckResult> verifyRebateAccountAmountByBizValid(List<DynamicObject> billDynObjList) {
        return verifyRebateAccountAmount(billDynObjList, true);
    }

    private static List<OrderRecCheckResult> verifyRebateAccountAmount(List<DynamicObject> billDynObjList, boolean isPaymentOnly) {
        Map<Long, DynamicObject> settingMap = loadSettingMap();
        List<OrderRecCheckResult> resultList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject bill : billDynObjList) {
            long billId = DynamicObjectUtils.getPkValue(bill);
            boolean isChangeBill = "ocbsoc_xsaleorder".equals(bill.getDynamicObjectType().getName());
            DynamicObject setting = settingMap.get(DynamicObjectUtils.getPkValue(bill, isChangeBill ? "srcbilltypeid" : "billtypeid"));
            String controlType = DynamicObjectUtils.getString(setting, "controltype");
            String controlTime = DynamicObjectUtils.getString(setting, "controltime");
            Map<Long, BigDecimal> occupiedMap = getOccupiedAmountMap(bill.getDynamicObjectType().getName(), billId);
            Map<Long, BigDecimal> availableMap = new HashMap<>();
            boolean isEnough = true;
            BigDecimal usedAmount = BigDecimal.ZERO;
            for (DynamicObject recEntry : bill.getDynamicObjectCollection("recentryentity")) {
                BigDecimal amount = recEntry.getBigDecimal("usedamount").add(recEntry.getBigDecimal("autouserebateamount"))
                        .subtract(recEntry.getBigDecimal("oldusedamount"));
                if (DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") == 0
                        || (isPaymentOnly && !"2".equals(DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type")))) {
                    continue;
                }
                usedAmount = usedAmount.add(amount);
                if (amount.signum() <= 0) {
                    continue;
                }
                DynamicObject account = loadAccount(bill, recEntry);
                if (account == null) {
                    isEnough = false;
                    continue;
                }
                long accountId = DynamicObjectUtils.getPkValue(account);
                BigDecimal available = availableMap.getOrDefault(accountId, account.getBigDecimal("balance")
                        .subtract(account.getBigDecimal("occupiedamount")).add(occupiedMap.getOrDefault(accountId, BigDecimal.ZERO)));
                availableMap.put(accountId, available.subtract(amount));
                isEnough = isEnough && available.compareTo(amount) >= 0;
            }
            OrderRecCheckResult result = new OrderRecCheckResult();
            result.setOrderId(billId);
            result.setControlType(StringUtils.isEmpty(controlType) ? ControlTypeEnum.NO_CONTROL : ControlTypeEnum.valueOf(controlType));
            result.setControlTime(ControlTimeEnum.NO_CONTROL);
            for (ControlTimeEnum time : ControlTimeEnum.values()) {
                if (time.getValue().equals(controlTime)) {
                    result.setControlTime(time);
                }
            }
            result.setRecCheckStatus(isEnough ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.NOPAYMENT);
            result.setUsedAmount(usedAmount);
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * 单据仍占用的资金池金额：按日志（ocdbd_rebateaccountlog）汇总单据在各账户的占用（occupyAmount）减占用释放（occupyAmountRelease）
     *
     * @return 账户ID → 仍占用的金额（不为0的账户）
     */
    public static Map<Long, BigDecimal> getOccupiedAmountMap(String billEntity, long billId) {
        Map<Long, BigDecimal> occupiedMap = new HashMap<>();
        QFilter filter = new QFilter("billentity", "=", billEntity).and("billid", "=", billId);
        for (DynamicObject log : BusinessDataServiceHelper.load("ocdbd_rebateaccountlog", "id", filter.toArray())) {
            String updateType = log.getString("updatetype");
            if (AccountUpdateTypeEnum.occupyAmount.name().equals(updateType)
                    || AccountUpdateTypeEnum.occupyAmountRelease.name().equals(updateType)) {
                BigDecimal amount = log.getBigDecimal("amount");
                occupiedMap.merge(DynamicObjectUtils.getPkValue(log, "account"),
                        AccountUpdateTypeEnum.occupyAmount.name().equals(updateType) ? amount : amount.negate(), BigDecimal::add);
            }
        }
        occupiedMap.values().removeIf(amount -> amount.signum() == 0);
        return occupiedMap;
    }

    /**
     * @return 单据类型ID → 资金使用设置
     */
    private static Map<Long, DynamicObject> loadSettingMap() {
        Map<Long, DynamicObject> settingMap = new HashMap<>();
        for (DynamicObject setting : BusinessDataServiceHelper.load("ocdbd_moneyusesetting", "id", null)) {
            settingMap.put(DynamicObjectUtils.getPkValue(setting, "billtype"), setting);
        }
        return settingMap;
    }

    /**
     * @return 订单结算组织、订货渠道、结算币种与收款行账户类型的资金池账户，没有时 null
     */
    private static DynamicObject loadAccount(DynamicObject bill, DynamicObject recEntry) {
        QFilter filter = new QFilter("settleorg", "=", DynamicObjectUtils.getPkValue(bill, "settleorgid"))
                .and("channel", "=", DynamicObjectUtils.getPkValue(bill, "orderchannelid"))
                .and("accounttype", "=", DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"))
                .and("currency", "=", DynamicObjectUtils.getPkValue(bill, "settlecurrencyid"));
        DynamicObject[] accounts = BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", filter.toArray());
        return accounts.length == 0 ? null : accounts[0];
    }
}
