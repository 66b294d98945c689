/*
 * Validates return orders per operation. Submit runs the entry and amount checks, the serial
 * number checks and the stock organization check, and audit repeats the stock organization check.
 * Unaudit and unsubmit check that prepayment balances still cover the receipt entries already
 * posted to a linked fund account. Money use rules for the whole batch are fetched in one query,
 * then looked up per bill, with a built-in default rule when none matches. Messages are attached
 * to the individual bill, so one failing bill does not mark the others.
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.helper.MoneyUseRuleHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * <p>功能描述：退货单操作校验</p>
 */
public class ReturnOrderOpValidator extends BatchFastValidator {

    /**
     * Queries money rules for all bills through one helper call before checking each bill, so the
     * rule lookup does not repeat per bill. Each failed bill gets one combined message.
     */
    public void save(ExtendedDataEntity[] datas) {
        Map<String, OcdbdMoneyRuleResult> resultMap = getOcdbdMoneyRuleResultMap(datas);
        for (ExtendedDataEntity data : datas) {
            CheckResult result = billCommonCheck(data.getDataEntity(), resultMap);
            if (!result.isSuccess()) {
                this.addErrorMessage(data, result.getMsg());
            }
        }
    }

    @Override
    public void otherOP(String opKey, ExtendedDataEntity[] datas) {
        super.otherOP(opKey, datas);
        // Among the other operations only unsubmit adds the balance check; other keys get just the
        // base class checks.
        if ("unsubmit".equals(opKey)) {
            // 反提交时校验预付款余额
            paymentTypeAvailableBalanceCheck(datas);
        }
    }

    @Override
    public void unaudit(ExtendedDataEntity[] datas) {
        super.unaudit(datas);
        //校验预付款余额，不足则不允许交易
        paymentTypeAvailableBalanceCheck(datas);
    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        super.submit(datas);
        this.save(datas);
        // Each check adds its own messages, so one bill can collect several errors across the
        // amount, serial and stock organization checks.
        validateSerialNumber(datas);
        checkStockOrgMustInput(datas);
    }

    @Override
    public void audit(ExtendedDataEntity[] datas) {
        super.audit(datas);
        checkStockOrgMustInput(datas);
    }

    /**
     * 校验商品分录序列号数量
     */
    private void validateSerialNumber(ExtendedDataEntity[] datas) {
        // Only entries sourced from a sales order that have a serial unit are checked. A zero
        // serial quantity is an error. A positive one must equal the return quantity, either
        // directly or after conversion into the serial unit.
        for (ExtendedDataEntity data : datas) {
            DynamicObject returnOrder = data.getDataEntity();
            DynamicObjectCollection returnOrderEntries = returnOrder.getDynamicObjectCollection("itementry");
            for (DynamicObject returnOrderEntry : returnOrderEntries) {
                String srcBillEntity = returnOrderEntry.getString("srcbillentity");
                long serialUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrderEntry, "serialunit");
                if("ocbsoc_saleorder".equals(srcBillEntity) && serialUnitId > 0L){
                    BigDecimal serialQty = returnOrderEntry.getBigDecimal("serialqty");
                    if (BigDecimal.ZERO.compareTo(serialQty) == 0) {
                        this.addErrorMessage(data, MessageFormat.format("\u9000\u8d27\u5355({0})\u7b2c{1}\u884c\u5546\u54c1\u5206\u5f55\u542f\u7528\u4e86\u5e8f\u5217\u53f7,\u8bf7\u5f55\u5165\u5e8f\u5217\u53f7",
                                returnOrder.getString("billno"), returnOrderEntry.getInt("seq")));
                        continue;
                    }
                    if(BigDecimal.ZERO.compareTo(serialQty) < 0){
                        BigDecimal qty = returnOrderEntry.getBigDecimal("qty");
                        // Equal numbers pass without any unit conversion, even when the entry unit
                        // and the serial unit differ.
                        if (serialQty.compareTo(qty) != 0) {
                            Long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrderEntry, "unit");
                            // unitId is a Long and serialUnitId a long, so this compares values
                            // after unboxing. With the same unit, unequal quantities fail without
                            // conversion.
                            if(unitId == serialUnitId){
                                this.addErrorMessage(data, MessageFormat.format("\u9000\u8d27\u5355({0})\u7b2c{1}\u884c\u5546\u54c1\u5206\u5f55\u5e8f\u5217\u53f7\u6570\u91cf\u4e0d\u7b49\u4e8e\u9000\u8d27\u6570\u91cf",
                                        returnOrder.getString("billno"), returnOrderEntry.getInt("seq")));
                                continue;
                            }
                            Long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrderEntry, "materialid");
                            // Converts the return quantity from the entry unit into the serial
                            // unit for this material. If 2 entry units convert to 24 serial units,
                            // serialqty must be exactly 24.
                            if(serialQty.compareTo(UnitConvertHelper.calculateDestQty(qty, materialId, unitId, serialUnitId)) != 0){
                                this.addErrorMessage(data, MessageFormat.format("\u9000\u8d27\u5355({0})\u7b2c{1}\u884c\u5546\u54c1\u5206\u5f55\u5e8f\u5217\u53f7\u6570\u91cf\u4e0d\u7b49\u4e8e\u9000\u8d27\u6570\u91cf",
                                        returnOrder.getString("billno"), returnOrderEntry.getInt("seq")));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验订单数据有效性
     */
    private CheckResult checkOrderEntryData(DynamicObject billDynObj) {
        // Fails the bill when CommonUtils.isNull reports the item entries as absent.
        // billCommonCheck then returns at once and skips the amount checks.
        if (CommonUtils.isNull(billDynObj.getDynamicObjectCollection("itementry"))) {
            return CheckResult.returnFalse("\u81f3\u5c11\u8981\u6709\u4e00\u6761\u5546\u54c1\u660e\u7ec6\u5206\u5f55\u3002");
        }
        return CheckResult.returnTrue();
    }

    /**
     * 校验库存组织必录
     */
    private void checkStockOrgMustInput(ExtendedDataEntity[] datas){

        for (ExtendedDataEntity data : datas) {
            DynamicObject returnOrder = data.getDataEntity();
            // Only bills whose supply relation is A require a stock organization on every item
            // row; other bills are skipped.
            if(!"A".equals(returnOrder.getString("supplyrelation"))){
                continue;
            }
            for (DynamicObject itemEntry : returnOrder.getDynamicObjectCollection("itementry")) {
                long stockOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "stockorgid");
                if (stockOrgId == 0L) {
                    this.addErrorMessage(data, MessageFormat.format("\u9000\u8d27\u5355({0})\u7b2c{1}\u884c\u5e93\u5b58\u7ec4\u7ec7\u5fc5\u5f55\u3002",
                            returnOrder.getString("billno"), itemEntry.getInt("seq")));
                    // Stops at the first row missing a stock organization, so each bill gets at
                    // most one such message.
                    break;
                }
            }
        }
    }

    /**
     * 校验金额
     * 1、资金使用规则是否允许使用激励
     * 2、订单金额是否满足使用规则中的订单金额
     * 3、使用激励的金额是否超过应收金额的规则比例
     * 4、使用量是否超过订单应收金额
     */
    private CheckResult billCommonCheck(DynamicObject billDynObj, Map<String, OcdbdMoneyRuleResult> resultMap) {
        CheckResult result = checkOrderEntryData(billDynObj);
        if (!result.isSuccess()) {
            return result;
        }
        StringBuilder msgStrBuff = new StringBuilder();
        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        // Sums the used amounts of receipt entries whose offset type is not 2. Entries of type 2
        // are the linked fund account ones handled by the balance check, so they are left out of
        // the rebate limits.
        BigDecimal sumUsedAmount = recEntryColl.stream()
                .filter(obj -> !"2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                .map(obj -> obj.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        //获取参数，是否使用退货返利金额
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        // 已启用退货返利，校验退货金额是否大于实际应收金额
        if (isuserebateamount) {
            // Rule checks run only with the rebate parameter on. With it off, a bill that has item
            // entries passes whatever its used amounts are.
            OcdbdMoneyRuleResult ruleResult = getOcdbdMoneyRuleResult(resultMap, billDynObj);
            // A rule with enable 0 rejects any nonzero usage. The later branches apply only to
            // enable 1.
            if ("0".equals(ruleResult.getEnable()) && sumUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
                msgStrBuff.append("\u9000\u8d27\u6e20\u9053\u5bf9\u5e94\u7684\u8d44\u91d1\u4f7f\u7528\u89c4\u5219\u4e2d\u8bbe\u7f6e\u4e0d\u5141\u8bb8\u4f7f\u7528\u6fc0\u52b1\u3002");
            }
            BigDecimal billAmount = billDynObj.getBigDecimal("sumtaxamount");
            // Below the rule's minimum amount, usage is rejected. A zero or negative bill amount
            // skips this branch.
            if ("1".equals(ruleResult.getEnable()) && billAmount.compareTo(BigDecimal.ZERO) > 0
                    && billAmount.compareTo(ruleResult.getAmount()) < 0 && sumUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
                msgStrBuff.append("\u9000\u8d27\u6e20\u9053\u5bf9\u5e94\u7684\u8d44\u91d1\u4f7f\u7528\u89c4\u5219\u4e2d\u8bbe\u7f6e\u7684\u8ba2\u5355\u91d1\u989d\u4e0d\u6ee1\u8db3\uff0c\u4e0d\u5141\u8bb8\u4f7f\u7528\u6fc0\u52b1\u3002");
            }
            if ("1".equals(ruleResult.getEnable()) && billAmount.compareTo(ruleResult.getAmount()) >= 0
                    && sumUsedAmount.compareTo(BigDecimal.ZERO) != 0) {
                // At or above the minimum, usage is capped at the rule's percentage of the bill
                // amount. For example, a bill of 1000 at rate 30 gives a cap of 300, so usage of
                // 350 fails.
                BigDecimal amount = billAmount.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
                if (sumUsedAmount.compareTo(amount) > 0) {
                    msgStrBuff.append(MessageFormat.format("\u4f7f\u7528\u6fc0\u52b1\u7684\u672c\u6b21\u56de\u9000\u91d1\u989d\u4e4b\u548c\u4e0d\u80fd\u5927\u4e8e\u5e94\u6536\u91d1\u989d\u7684\u767e\u5206\u4e4b{0}\u3002", ruleResult.getAmountRate()));
                }
            }
            // This limit applies whatever the rule says: usage of 1200 on a 1000 bill fails. Every
            // failed check appends its message, so one result can carry several.
            if (billAmount.compareTo(sumUsedAmount) < 0) {
                msgStrBuff.append("\u672c\u6b21\u56de\u9000\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u5e94\u6536\u91d1\u989d\u3002");
            }
        }
        if (msgStrBuff.length() > 0) {
            return CheckResult.returnFalse(msgStrBuff.toString());
        }
        return CheckResult.returnTrue();
    }


    /**
     * <b>批量查询单据适用的资金使用规则</b><br>
     */
    private Map<String, OcdbdMoneyRuleResult> getOcdbdMoneyRuleResultMap(ExtendedDataEntity[] datas) {
        // Returns an empty map for null or empty input. Otherwise the helper's map is keyed by the
        // parameter's unique key, which getOcdbdMoneyRuleResult rebuilds from the same three
        // values.
        Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(16);
        if (datas == null || datas.length == 0) {
            return resultMap;
        }
        List<OcdbdMoneyRuleParam> paramList = new ArrayList<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject billDynObj = data.getDataEntity();
            // Settlement org, return channel and bill date must be built exactly as in
            // getOcdbdMoneyRuleResult, or the per-bill lookup misses and the default rule is used.
            OcdbdMoneyRuleParam ruleParam = new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"),
                    DynamicObjectUtils.getPkValue(billDynObj, "returnchannel"),
                    billDynObj.getDate("billdate"));
            paramList.add(ruleParam);
        }
        return MoneyUseRuleHelper.queryOrderAmountRate(paramList);
    }

    /**
     * <b>获取适用方案信息</b><br>
     */
    private OcdbdMoneyRuleResult getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap, DynamicObject billDynObj) {
        //未查到适用规则时使用默认资金使用规则
        OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
        // The default rule is enabled with a 30 percent rate and a zero minimum amount. Every
        // positive bill passes the minimum test, and its usage is capped at 30 percent of the bill
        // amount.
        defaultMoneyRuleVO.setEnable("1");
        defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
        defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);
        if (CommonUtils.isNull(resultMap)) {
            return defaultMoneyRuleVO;
        }
        OcdbdMoneyRuleParam ruleParam = new OcdbdMoneyRuleParam(DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"),
                DynamicObjectUtils.getPkValue(billDynObj, "returnchannel"),
                billDynObj.getDate("billdate"));
        // A key that is not in the map falls back to the default rule, just as an empty map does.
        OcdbdMoneyRuleResult result = resultMap.get(ruleParam.getParamUniqueKey());
        if (result != null) {
            return result;
        }

        return defaultMoneyRuleVO;
    }

    /*
     * 校验预付款余额，不足则不允许交易
     * */
    private void paymentTypeAvailableBalanceCheck(ExtendedDataEntity[] datas) {
        if (datas == null || datas.length <= 0) {
            return;
        }
        //退货单id与预付款金额key的映射关系
        Map<Object, String> returnOrderId2keyMap = new HashMap<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject returnOrder = data.getDataEntity();
            DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntry : recEntryColl) {
                //联动资金账户 且已产生过账
                if ("2".equals(DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type"))
                        && recEntry.getBoolean("isreturn")) {
                    returnOrderId2keyMap.put(returnOrder.getPkValue(), ReturnOrderHandler.buildAvailableBalanceAmountKey(returnOrder,
                            recEntry));
                    break;
                }

            }
        }

        // No bill has a posted linked fund account entry, so no balance is queried.
        if (CollectionUtils.isEmpty(returnOrderId2keyMap)) {
            return;
        }
        //预付款金额key集合
        Set<String> availableBalanceAmountKeySet = returnOrderId2keyMap.values().stream().collect(Collectors.toSet());
        //key与预付款映射关系
        Map<String, BigDecimal> returnOrderKey2AvailableBalanceMap = new HashMap<>(availableBalanceAmountKeySet.size());
        // Runs one balance query per distinct key, so bills that share a key share one balance.
        for (String availableBalanceAmountKey : availableBalanceAmountKeySet) {
            returnOrderKey2AvailableBalanceMap.put(availableBalanceAmountKey, ReturnOrderHandler.queryAvailableBalance(availableBalanceAmountKey));
        }

        for (ExtendedDataEntity data : datas) {
            DynamicObject returnOrder = data.getDataEntity();
            DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntry : recEntryColl) {
                //联动资金账户 且已产生过账
                if ("2".equals(DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type"))
                        && recEntry.getBoolean("isreturn")) {
                    Object returnOrderId = returnOrder.getPkValue();
                    String availableBalanceAmountKey = returnOrderId2keyMap.get(returnOrderId);
                    BigDecimal availableBalance = returnOrderKey2AvailableBalanceMap.get(availableBalanceAmountKey);
                    BigDecimal usedAmount = recEntry.getBigDecimal("usedamount");
                    // The balance must cover usedamount: with 500 available, entries of 200 then
                    // 300 leave 300, which the second entry takes whole. A missing balance fails.
                    if (availableBalance == null || availableBalance.compareTo(usedAmount) < 0) {
                        // The error is fatal. A failing entry deducts nothing, so the entries
                        // after it are checked against the unchanged balance.
                        this.addFatalErrorMessage(data, "\u9884\u4ed8\u6b3e\u4f59\u989d\u4e0d\u8db3\uff0c\u4e0d\u5141\u8bb8\u4ea4\u6613\u3002");
                    } else {
                        //更新预付款余额值为新的值
                        returnOrderKey2AvailableBalanceMap.put(availableBalanceAmountKey, availableBalance.subtract(usedAmount));
                    }
                }
            }
        }
    }
}
