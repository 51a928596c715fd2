/*
 * Validates return orders across save, submit, audit, unaudit and the unsubmit operation. Checks
 * cover money-use rules on the refund-offset lines (recentryentity), serial-number quantities and
 * stock organisation on item lines, the fund-pool deduction mode, and available balance. For save,
 * money-rule results for every bill in the batch are fetched in one query into a map keyed by each
 * parameter's unique key. Each bill is then checked against that shared map. The map is built and
 * read with the same isCheckMoneyUseRule filter and the same getOcdbdMoneyRuleParam, so every
 * lookup finds the key it was built with. Submit runs save's checks again before its own.
 */
package kd.occ.ocbsoc.opplugin.returnorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.OP;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

public class ReturnOrderOpValidator extends BatchFastValidator {


	/**
	 * Rules are queried only when rebate amounts or the balance model are enabled. Otherwise
	 * resultMap stays null and the loop skips every bill, so ocdbdMoneyRuleResultCheck never
	 * receives a null map.
	 */
	public void save(ExtendedDataEntity[] datas) {
		boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
		boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();

		Map<String, OcdbdMoneyRuleResult> resultMap =null;
		if (isUseRebateAmount || isEnableBalModel){
			resultMap = getOcdbdMoneyRuleResultMap(datas);
		}

		for (ExtendedDataEntity data : datas) {
			if (!isUseRebateAmount && !isEnableBalModel){
				continue;
			}
			ocdbdMoneyRuleResultCheck(data,resultMap);
		}

		// Runs whatever the two parameters are; it decides by its own rebate flag from
		// ReturnOrderHandler.
		checkAccountUseModel(datas);
	}

	@Override
	public void otherOP(String opKey, ExtendedDataEntity[] datas) {
		super.otherOP(opKey, datas);

		// Among the other operations, only unsubmit triggers the available-balance check.
		if ("unsubmit".equals(opKey)){
			paymentTypeAvailableBalanceCheck(datas);
		}
	}

	@Override
	public void unaudit(ExtendedDataEntity[] datas) {
		super.unaudit(datas);
		// Unaudit gives funds back the same way as unsubmit, so it runs the same balance check.
		paymentTypeAvailableBalanceCheck(datas);
	}

	/**
	 * 提交
	 */
	@Override
	public void submit(ExtendedDataEntity[] datas) {
		super.submit(datas);
		// Reusing save means money-rule and deduction-mode errors are also raised on submit,
		// followed by the serial-number and stock-organisation checks.
		save(datas);
		validateSerialNumber(datas);
		checkStockOrgMustInput(datas);
	}

	/**
	 * 审核
	 */
	@Override
	public void audit(ExtendedDataEntity[] datas) {
		super.audit(datas);
		checkStockOrgMustInput(datas);
		// Audit repeats the stock-organisation and deduction-mode checks but not the money-rule or
		// serial-number checks.
		checkAccountUseModel(datas);
	}

	/**
	 * 序列号校验
	 *
	 * @param datas
	 */
	private void validateSerialNumber(ExtendedDataEntity[] datas) {

		// 强制序列号数量和申请数量相同
		for (ExtendedDataEntity obj : datas) {
			DynamicObject returnOrder = obj.getDataEntity();
			DynamicObjectCollection returnOrderEntries = returnOrder.getDynamicObjectCollection("itementry");
			for (DynamicObject returnOrderEntry : returnOrderEntries) {
				String srcBillEntity = returnOrderEntry.getString("srcbillentity");
				// A serial unit id of zero or less means the line has no serial unit, and the line
				// is skipped.
				long serialUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrderEntry, "serialunit");
				// 销售订单才能录序列号
				if (!"ocbsoc_saleorder".equals(srcBillEntity) || serialUnitId <= 0) {
					//源单不是销售订单或序列号辅助单位为空时不进行序列号校验
					continue;
				}
				//序列号数量
				BigDecimal serialQty = returnOrderEntry.getBigDecimal("serialqty");
				// A zero serial quantity on a serialised line from a sales order means no serial
				// numbers were entered.
				if (BigDecimal.ZERO.compareTo(serialQty) == 0) {
					addErrorMessage(obj, MessageFormat.format(ResManager.loadKDString("退货单({0})第{1}行商品分录启用了序列号,请录入序列号", "ReturnOrderOpValidator_0", "occ-ocbsoc-opplugin", new Object[0]), returnOrder.getString("billno"), returnOrderEntry.getInt("seq")));
				} else if (BigDecimal.ZERO.compareTo(serialQty) < 0) {
					// When serial quantity equals the return quantity, the line passes without any
					// unit conversion.
					BigDecimal qty = returnOrderEntry.getBigDecimal("qty");
					//数量不等序列号数量，报错
					if (serialQty.compareTo(qty) != 0) {
						/*
						 * 序列号单位等于申请单位时，只与序列号录入的数量进行比较，若不相等，报错
						 * 序列号单位不等于申请单位时，申请数量转为序列号单位数量，与序列号数量进行比较，若不相等，报错
						 */
						Long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrderEntry, "unit");
						// The Long is unboxed, so ids are compared by value; with the same unit
						// the quantities had to match directly.
						if (unitId == serialUnitId){
							addErrorMessage(obj, MessageFormat.format(ResManager.loadKDString("退货单({0})第{1}行商品分录序列号数量不等于退货数量", "ReturnOrderOpValidator_1", "occ-ocbsoc-opplugin", new Object[0]), returnOrder.getString("billno"), returnOrderEntry.getInt("seq")));
						}else{
							Long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrderEntry, "materialid");
							// Converts the return quantity into the serial unit. For example, 2 in
							// a unit that converts to 24 in the serial unit requires a serial
							// quantity of 24.
							BigDecimal destQty = UnitConvertHelper.calculateDestQty(qty, materialId,unitId, serialUnitId);
							if (serialQty.compareTo(destQty) != 0){
								addErrorMessage(obj, MessageFormat.format(ResManager.loadKDString("退货单({0})第{1}行商品分录序列号数量不等于退货数量", "ReturnOrderOpValidator_1", "occ-ocbsoc-opplugin", new Object[0]), returnOrder.getString("billno"), returnOrderEntry.getInt("seq")));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 库存组织必录校验，每张单据只提示第一个缺少库存组织的行
	 * @param datas
	 */
	private void checkStockOrgMustInput(ExtendedDataEntity[] datas) {
		// Only bills whose supply relation is "A" need a stock organisation on every item line.
		for (ExtendedDataEntity data : datas) {
			DynamicObject returnOrder = data.getDataEntity();
			// 供货关系为A时库存组织不可为空
			if (!"A".equals(returnOrder.getString("supplyrelation"))) {
				continue;
			}
			for (DynamicObject itemEntry : returnOrder.getDynamicObjectCollection("itementry")) {
				if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stockorgid") == 0) {
					addErrorMessage(data, MessageFormat.format(ResManager.loadKDString("退货单({0})第{1}行库存组织必录。", "ReturnOrderOpValidator_3", "occ-ocbsoc-opplugin", new Object[0]), returnOrder.getString("billno"), itemEntry.getInt("seq")));
					// Stops at the first line missing a stock organisation, so each bill gets at
					// most one such message.
					break;
				}
			}
		}
	}

	/**
	 * 资金池抵扣模式校验：使用返利金时，抵扣模式为B的单据报错
	 * @param datas
	 */
	private void checkAccountUseModel(ExtendedDataEntity[] datas) {
		// Each bill whose deduction mode is "B" gets one error, and only while the handler reports
		// rebate amounts in use.
		if (ReturnOrderHandler.isUseRebateAmount()) {
			for (ExtendedDataEntity data : datas) {
				DynamicObject returnOrder = data.getDataEntity();
				if ("B".equals(returnOrder.getString("accountusemodel"))) {
					addErrorMessage(data, ResManager.loadKDString("按自定义维度抵扣的资金池抵扣模式下，不支持采用 资金池余额接口 更新资金池。", "ReturnOrderOpValidator_17", "occ-ocbsoc-opplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * 校验金额使用规则
	 *
	 * @param data
	 * @param resultMap
	 */
	private void ocdbdMoneyRuleResultCheck(ExtendedDataEntity data, Map<String, OcdbdMoneyRuleResult> resultMap) {
		// Bills pushed from a sales order or transfer bill skip every check here, including the
		// total comparison at the end.
		DynamicObject returnOrder = data.getDataEntity();

		// 是否关联销售订单/调拨出库申请单
		if (ReturnOrderHandler.isPushedReturnOrder(returnOrder, new String[]{"ocbsoc_saleorder", "ococic_transbill"})) {
			// 关联销售订单/调拨出库申请单时不需要校验
		} else {
			// This total is the base for both the rule thresholds and the final comparison with
			// refunded amounts.
			BigDecimal taxAmountAndRecDiscountSum = ReturnOrderHandler.calTaxAmountAndRecDiscountSum(returnOrder);

			// Entries are grouped by money rule, so amounts for the same rule are summed and
			// judged together.
			Map<OcdbdMoneyRuleResult, List<DynamicObject>> moneyRuleResult2recEntryListMap = getOcdbdMoneyRuleResult(resultMap, returnOrder);
			// 判断金额规则，相同规则的分录使用累加
			if (!CollectionUtils.isEmpty(moneyRuleResult2recEntryListMap)) {
				for (Map.Entry<OcdbdMoneyRuleResult, List<DynamicObject>> moneyRuleResult2recEntryListEntry : moneyRuleResult2recEntryListMap.entrySet()) {
					OcdbdMoneyRuleResult ruleResult = moneyRuleResult2recEntryListEntry.getKey();
					List<DynamicObject> recEntryList = moneyRuleResult2recEntryListEntry.getValue();
					//抵缴账户类型,用逗号拼接
					String accountTypeName = String.join(",", recEntryList.stream().map(
							r -> r.getDynamicObject("accounttypeid").getString("name")
					).toArray(String[]::new));
					// Sum of this rule group's refunded amounts, for example 100 + 50 = 150 for
					// two accounts under one rule.
					BigDecimal sumUsedAmount = recEntryList.stream().map(r -> r.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
					// Enable "0" forbids any non-zero amount. Enable "1" first checks that a
					// positive base below the rule amount is not used; otherwise it checks the
					// rate. Other enable values add no message.
					if ("0".equals(ruleResult.getEnable())
							&& sumUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
						// 1.规则=不可使用，不允许出现使用金额的情况
						addErrorMessage(data,
								String.format(ResManager.loadKDString(
										"资金账户[%1$s]：资金使用规则不允许当前渠道使用账户资金，请将对应账户本次回退金额清0。",
										"ReturnOrderOpValidator_13",
										"occ-ocbsoc-opplugin",
										new Object[0]), accountTypeName)
								);
					} else if ("1".equals(ruleResult.getEnable())) {
						// 2.规则=部分可使用
						if (taxAmountAndRecDiscountSum.compareTo(BigDecimal.ZERO) > 0 &&
								taxAmountAndRecDiscountSum.compareTo(ruleResult.getAmount()) < 0
								&& sumUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
							// 2.1规则针对金额时
							// 2.1.1 如果 退货申请单[价税合计] 大于0 && < 规则设置的[金额] && 使用了则本次回退金额报错
							addErrorMessage(data,
									String.format(ResManager.loadKDString("资金账户[%1$s]：资金使用规则仅允许退货申请单价税合计大于%2$s时可使用账户资金，请将对应账户本次回退金额清0。",
											"ReturnOrderOpValidator_14",
											"occ-ocbsoc-opplugin",
											new Object[0]), accountTypeName, ruleResult.getAmount().setScale(4).toPlainString())
							);
						} else {
							// 2.1.2 其余情况，按比例来进行校验回退金额
							BigDecimal amount = taxAmountAndRecDiscountSum
									.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
							// Cap is base × rate / 100. For example, base 1000 at rate 30 gives
							// 300, so a group total of 350 fails and 300 passes.
							if (sumUsedAmount.compareTo(amount) > 0) {
								// 本次回退金额 大于规则设置的比例 报错
								addErrorMessage(data,
										String.format(ResManager.loadKDString(
												"资金账户[%1$s]：资金使用规则不允许本次回退金额超出退货申请单价税合计的比例%2$s%%，%3$s失败。",
												"ReturnOrderOpValidator_15",
												"occ-ocbsoc-opplugin",
												new Object[0]), accountTypeName, ruleResult.getAmountRate().setScale(4).toPlainString(), OP.getName(getOperateKey()))
								);

							}
						}
					}
				}

			}

			// 退款抵扣的本次回退金额之和大于退货申请单价税合计时报错
			if (taxAmountAndRecDiscountSum.compareTo(ReturnOrderHandler.calNoPaymentTypeUsedAmountSum(returnOrder)) < 0){
				// Added when the base is smaller than the handler's sum of used amounts. It runs
				// even when no entry needed a rule check.
				addErrorMessage(data,
						String.format(ResManager.loadKDString("退款抵扣的本次回退金额之和大于退货申请单价税合计,不允许%1$s。",
								"ReturnOrderOpValidator_16",
								"occ-ocbsoc-opplugin",
								new Object[0]), OP.getName(getOperateKey()))
				);
			}
		}
	}

	/**
	 * 获取OcdbdMoneyRuleResult
	 *
	 * @param datas
	 * @return
	 */
	private Map<String, OcdbdMoneyRuleResult> getOcdbdMoneyRuleResultMap(ExtendedDataEntity[] datas) {
		// An empty or null batch gives an empty map, and no query is made.
		Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(16);
		if (datas == null || datas.length == 0) {
			return resultMap;
		}
		// 1.获取金额规则入参的list
		List<OcdbdMoneyRuleParam> paramList = new ArrayList<>(datas.length);
		// One parameter is collected per rule-checked entry across all bills, so the rule service
		// is called only once.
		for (ExtendedDataEntity data : datas) {
			DynamicObject billDynObj = data.getDataEntity();

			for (DynamicObject recEntryObj : billDynObj.getDynamicObjectCollection("recentryentity")) {
				if (ReturnOrderHandler.isCheckMoneyUseRule(recEntryObj)) {
					paramList.add(getOcdbdMoneyRuleParam(billDynObj, recEntryObj));
				}
			}
		}

		// 2.批量处理
		return MoneyUseRuleHelper.queryOrderAmountRate(paramList);
	}

	/**
	 * 获取单个OcdbdMoneyRuleParam
	 *
	 * @param returnOrder
	 * @param recEntryObj
	 * @return
	 */
	private OcdbdMoneyRuleParam getOcdbdMoneyRuleParam(DynamicObject returnOrder, DynamicObject recEntryObj) {
		// The amount is summed over all offset lines of the bill, not just this entry. Lines of
		// 100 and 50 each carry 150, so only the account type differs between a bill's parameters.
		DynamicObjectCollection recEntryList = DynamicObjectUtils.getDynamicObjectCollection(returnOrder
				, "recentryentity");
		BigDecimal sumUsedAmount = recEntryList.stream().map(
				r -> r.getBigDecimal("usedamount")
		).reduce(BigDecimal.ZERO, BigDecimal::add);

		// Settlement org, return channel, bill date, account type and amount together make the
		// parameter whose unique key indexes the result map.
		return new OcdbdMoneyRuleParam(
				DynamicObjectUtils.getPkValue(returnOrder, "settleorgid")
				, DynamicObjectUtils.getPkValue(returnOrder, "returnchannel")
				, returnOrder.getDate("billdate")
				, DynamicObjectUtils.getPkValue(recEntryObj, "accounttypeid")
				, sumUsedAmount
		);
	}

	/**
	 * 获取OcdbdMoneyRuleResult
	 *
	 * @param resultMap
	 * @param returnOrder
	 * @return
	 */
	private Map<OcdbdMoneyRuleResult, List<DynamicObject>> getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap
			, DynamicObject returnOrder) {
		// Results are first keyed by rule id and then re-keyed by the result object, which is how
		// callers receive them.
		DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
		int batchSize = recEntryColl.size();
		Map<Long, List<DynamicObject>> ruleId2recEntryMap = new HashMap<>(batchSize);
		Map<Long, OcdbdMoneyRuleResult> ruleId2MoneyRuleResultMap = new HashMap<>(batchSize);
		Map<OcdbdMoneyRuleResult, List<DynamicObject>> moneyRuleResult2recEntryMap = new HashMap<>(batchSize);

		for (DynamicObject recEntryObj : recEntryColl) {
			// 判断是否需要校验金额使用规则
			if (!ReturnOrderHandler.isCheckMoneyUseRule(recEntryObj)) {
				continue;
			}
			OcdbdMoneyRuleResult ruleResult = getOcdbdMoneyRuleResult(resultMap, returnOrder, recEntryObj);
			// Entries resolving to the same rule id share one list. If several results carry that
			// id, the last one stored is kept.
			long moneyRuleId = ruleResult.getMoneyRuleId();
			List<DynamicObject> recEntryList = ruleId2recEntryMap.getOrDefault(moneyRuleId
					, new ArrayList<>(10));
			recEntryList.add(recEntryObj);
			ruleId2recEntryMap.put(moneyRuleId, recEntryList);
			ruleId2MoneyRuleResultMap.put(moneyRuleId, ruleResult);
		}

		if (!CollectionUtils.isEmpty(ruleId2recEntryMap)) {
			for (Map.Entry<Long, OcdbdMoneyRuleResult> ruleId2MoneyRuleResultEntry : ruleId2MoneyRuleResultMap.entrySet()) {
				long moneyRuleId = ruleId2MoneyRuleResultEntry.getKey();
				moneyRuleResult2recEntryMap.put(ruleId2MoneyRuleResultEntry.getValue(), ruleId2recEntryMap.get(moneyRuleId));
			}
		}

		return moneyRuleResult2recEntryMap;
	}

	/**
	 * 获取单个OcdbdMoneyRuleResult
	 *
	 * @param resultMap
	 * @param billDynObj
	 * @param recEntryObj
	 * @return
	 */
	private OcdbdMoneyRuleResult getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap, DynamicObject billDynObj,
														 DynamicObject recEntryObj) {
		// The parameter is rebuilt from the same fields so its unique key matches the key used at
		// batch time.
		OcdbdMoneyRuleParam ruleParam = getOcdbdMoneyRuleParam(billDynObj, recEntryObj);
		OcdbdMoneyRuleResult result = resultMap.get(ruleParam.getParamUniqueKey());
		if (result == null) {
			// A missing result throws, aborting the whole operation instead of adding a validation
			// message.
			throw new KDBizException("kd.occ.ocbsoc.opplugin.returnorder.ReturnOrderOpValidator.ocdbdMoneyRuleResultCheck(ExtendedDataEntity, Map<String, OcdbdMoneyRuleResult>) Error : OcdbdMoneyRuleResult is null.");
		}
		return result;
	}

	/**
	 * 可用余额校验：单据进行取消提交、反审核操作时，单据中出现金额性质为可用余额抵扣的单据行时，按可用余额逐行扣减本次回退金额，余额不足时不允许操作
	 * <p>
	 * 解释：本次回退金额不小于剩余可用余额即报错，所以是小于，无需使用小于等于号
	 *
	 * @param datas
	 * @return void
	 */
	private void paymentTypeAvailableBalanceCheck(final ExtendedDataEntity[] datas) {
		// First pass finds each bill's balance key; the second deducts amounts from a balance
		// shared across the batch.
		if (datas != null && datas.length > 0) {
			Map<Object, String> returnOrderId2keyMap = new HashMap<>(datas.length);
			for (ExtendedDataEntity data : datas) {
				DynamicObject returnOrder = data.getDataEntity();
				DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
				for (DynamicObject recEntry : recEntryColl) {
					// 即使有多条金额性质是可用余额抵扣的，返回的return key也是相同的
					if (ReturnOrderHandler.isPaymentType2ReceiptOffset(recEntry)) {
						// The key is taken from the first matching entry only; the loop breaks, so
						// one key is kept per bill.
						returnOrderId2keyMap.put(returnOrder.getPkValue(), ReturnOrderHandler.buildAvailableBalanceAmountKey(returnOrder, recEntry));
						break;
					}
				}
			}
			if (CollectionUtils.isEmpty(returnOrderId2keyMap)) {
				return;
			}
			// Bills sharing a key are queried once each, so their deductions draw on the same
			// running balance.
			Set<String> availableBalanceAmountKeySet = returnOrderId2keyMap.values().stream().collect(Collectors.toSet());
			// 去重后的key2可用余额
			Map<String, BigDecimal> returnOrderKey2AvailableBalanceMap = new HashMap<>(availableBalanceAmountKeySet.size());
			for (String availableBalanceAmountKey : availableBalanceAmountKeySet) {
				returnOrderKey2AvailableBalanceMap.put(availableBalanceAmountKey, ReturnOrderHandler.queryAvailableBalance(availableBalanceAmountKey));
			}

			// 遍历所有数据，取出可用余额
			for (ExtendedDataEntity data : datas) {
				DynamicObject returnOrder = data.getDataEntity();
				DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
				for (DynamicObject recEntry : recEntryColl) {
					// 即使有多条金额性质是可用余额抵扣的，返回的return key也是相同的
					if (ReturnOrderHandler.isPaymentType2ReceiptOffset(recEntry)) {
						Object returnOrderId = returnOrder.getPkValue();
						String availableBalanceAmountKey = returnOrderId2keyMap.get(returnOrderId);
						BigDecimal availableBalance = returnOrderKey2AvailableBalanceMap.get(availableBalanceAmountKey);
						BigDecimal usedAmount = recEntry.getBigDecimal("usedamount");
						// The balance must be strictly greater than the amount. A null balance
						// also fails, and a failed line leaves the balance unchanged.
						if (null != availableBalance && availableBalance.compareTo(usedAmount) > 0) {
							returnOrderKey2AvailableBalanceMap.put(availableBalanceAmountKey, availableBalance.subtract(usedAmount));
						} else {
							addFatalErrorMessage(data, ResManager.loadKDString("预付款余额不足，不允许交易。",
									"ReturnOrderOpValidator_8",
									"occ-ocbsoc-opplugin",
									new Object[0]));
						}
					}
				}
			}
		}

	}


}
