package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;

/**
 * Rebate and receipt logic of sale orders and their change bills. A receipt row
 * ({@code recentryentity}) of offset type ({@code receiptoffsetid.type}) "1" or "4" uses a rebate
 * account, "2" a prepaid account; only such rows with an account type ({@code accounttypeid}) move
 * an account, found by the order's settlement channel ({@code balancechannelid}), the row's account
 * type and the order's currency ({@code settlecurrencyid}). The amount a row takes is its
 * {@code usedamount} plus its {@code autouserebateamount}; on a change bill only the change since
 * the original counts, that amount less {@code oldusedamount}. Every account change goes through
 * {@link RebateServiceHelper#updateAccount}, so an order short of an amount changes nothing and gets
 * an error under its key.
 */
public class SaleOrderHelper {

    /**
     * {@code sumunrecamount} = {@code sumreceivableamount} less what the receipt rows cover: rows of
     * type "1", "2" and "4" cover their used and automatically used amounts, rows of type "3" count
     * against (as the validator's common check sums them).
     */
    public static void calculateSumUnRecAmount(DynamicObject order) {
        BigDecimal covered = BigDecimal.ZERO;
        for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
            String type = offsetType(recEntry);
            BigDecimal amount = recEntry.getBigDecimal("usedamount").add(recEntry.getBigDecimal("autouserebateamount"));
            if ("3".equals(type)) {
                covered = covered.subtract(recEntry.getBigDecimal("usedamount"));
            } else if ("1".equals(type) || "2".equals(type) || "4".equals(type)) {
                covered = covered.add(amount);
            }
        }
        order.set("sumunrecamount", order.getBigDecimal("sumreceivableamount").subtract(covered));
    }

    /**
     * Spreads the rebate the order uses (rows of type "1" and "4") over all its item rows as one
     * rebate discount rate: {@code recdiscount} = rebate / the rows' tax amounts before the rebate x
     * 100 (6 places); rows and totals are recalculated. An order without such amounts is left alone.
     */
    public static void calRecDiscount(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            BigDecimal rebate = BigDecimal.ZERO;
            for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
                if (isRebate(recEntry)) {
                    rebate = rebate.add(amountOf(recEntry, false));
                }
            }
            DynamicObjectCollection entries = order.getDynamicObjectCollection("itementry");
            BigDecimal base = entries.stream().map(SaleOrderAlgorithmForBotp::baseTaxAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            if (base.signum() <= 0) {
                continue;
            }
            BigDecimal rate = rebate.multiply(BigDecimalConstants.ONEHUNDRED).divide(base, 6, RoundingMode.HALF_UP);
            entries.forEach(entry -> entry.set("recdiscount", rate));
            recalculate(order);
        }
    }

    /** Sets every row's rebate discount rate back to 0 and recalculates the orders that had one. */
    public static void cancelCalRecDiscount(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            boolean changed = false;
            for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
                if (entry.getBigDecimal("recdiscount").signum() != 0) {
                    entry.set("recdiscount", BigDecimal.ZERO);
                    changed = true;
                }
            }
            if (changed) {
                recalculate(order);
            }
        }
    }

    /** Occupies each receipt row's amount (a change bill's decrease releases occupation). */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orders, boolean isChangeBill) {
        return updateAccounts(orders, isChangeBill, AccountUpdateTypeEnum.occupyAmount,
            AccountUpdateTypeEnum.occupyAmountRelease);
    }

    /** Releases what submit occupied. */
    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orders, boolean isChangeBill) {
        return updateAccounts(orders, isChangeBill, AccountUpdateTypeEnum.occupyAmountRelease,
            AccountUpdateTypeEnum.occupyAmount);
    }

    /** On audit, first releases what submit occupied, so that the use that follows finds it available. */
    public static void releaseRebateAccountByRecCheck(DynamicObject[] orders, boolean isChangeBill) {
        batchUpdateOccupyAmountByCancel(orders, isChangeBill);
    }

    /**
     * On audit, uses each receipt row's amount (a change bill's decrease gives use back), the rebate rows
     * less the rebate share the closed item rows gave back, as unaudit gives back.
     */
    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orders, boolean isChangeBill) {
        return RebateServiceHelper.updateAccount(accountRecords(orders, isChangeBill,
            AccountUpdateTypeEnum.useAmount, AccountUpdateTypeEnum.useAmountRelease, true));
    }

    /**
     * Gives back what audit used and the order still holds: its rebate rows, in their order, less the
     * rebate share its closed item rows already gave back.
     */
    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orders, boolean isChangeBill) {
        return RebateServiceHelper.updateAccount(accountRecords(orders, isChangeBill,
            AccountUpdateTypeEnum.useAmountRelease, AccountUpdateTypeEnum.useAmount, true));
    }

    /**
     * Gives back to the rebate accounts the rebate share of the closed item rows: each row's tax
     * amount before the rebate discount less its tax amount, taken from the order's rebate rows in
     * their order. Accounts move only when rebate amounts are in use, as on audit.
     */
    public static OperationResult releaseRebateAccountByEntryClose(DynamicObject[] orders, List<Long> entryIds) {
        return updateRebateShare(orders, entryIds, false, AccountUpdateTypeEnum.useAmountRelease);
    }

    /** Uses again the rebate share of the reopened item rows, as the entry close gave it back. */
    public static OperationResult releaseRebateAccountByEntryUnClose(DynamicObject[] orders, List<Long> entryIds) {
        return updateRebateShare(orders, entryIds, true, AccountUpdateTypeEnum.useAmount);
    }

    /**
     * Fills {@code autouserebateamount} of the rebate rows with an account, in their order, with what
     * {@code billrebateamount} leaves after the rebate rows' used amounts, each row at most what its
     * account has available beyond the used amounts on it; then sums the unreceived amount again.
     */
    public static void setAutoUseRebateAmount(DynamicObject order) {
        DynamicObjectCollection recEntries = order.getDynamicObjectCollection("recentryentity");
        BigDecimal rest = order.getBigDecimal("billrebateamount");
        Map<Long, BigDecimal> available = new HashMap<>();
        for (DynamicObject recEntry : recEntries) {
            recEntry.set("autouserebateamount", BigDecimal.ZERO);
            if (isRebate(recEntry)) {
                rest = rest.subtract(recEntry.getBigDecimal("usedamount"));
                if (isAccountRow(recEntry)) {
                    available.putIfAbsent(accountTypeId(recEntry), RebateServiceHelper.getAvailableAmount(order, accountTypeId(recEntry)));
                    available.merge(accountTypeId(recEntry), recEntry.getBigDecimal("usedamount"), BigDecimal::subtract);
                }
            }
        }
        for (DynamicObject recEntry : recEntries) {
            if (rest.signum() <= 0) {
                break;
            }
            if (isRebate(recEntry) && isAccountRow(recEntry)) {
                BigDecimal auto = rest.min(available.get(accountTypeId(recEntry))).max(BigDecimal.ZERO);
                recEntry.set("autouserebateamount", auto);
                available.merge(accountTypeId(recEntry), auto, BigDecimal::subtract);
                rest = rest.subtract(auto);
            }
        }
        calculateSumUnRecAmount(order);
    }

    /**
     * Sets each order's {@code paystatus} from its check result, and its {@code updatemoneytime} to
     * the result's control time, so that an order checked at audit is known as such; saves the
     * orders when {@code autoSave}.
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> orders, List<OrderRecCheckResult> checkResults,
        boolean autoSave) {
        for (DynamicObject order : orders) {
            for (OrderRecCheckResult checkResult : checkResults) {
                if (checkResult.getOrderId() == DynamicObjectUtils.getPkValue(order)) {
                    order.set("paystatus", checkResult.getRecCheckStatus().getValue());
                    if (checkResult.getControlTime() != null) {
                        order.set("updatemoneytime", checkResult.getControlTime().getValue());
                    }
                }
            }
        }
        if (autoSave && !orders.isEmpty()) {
            SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        }
    }

    /**
     * When item row {@code row} is a combined-goods parent (its item's {@code itemtypeid}), the rows
     * whose {@code combineparentid} is its id take its new {@code approveqty} in the same proportion
     * (new over the stored quantity, 6 places), their plan rows following as in {@link #setQty}, and are
     * recalculated with {@code algo}. Any other row, or a parent not stored with a quantity, is left alone.
     */
    public static void editCombEntry(DynamicObject order, int row, SaleOrderAlgorithmForBotp algo) {
        DynamicObjectCollection entries = order.getDynamicObjectCollection("itementry");
        DynamicObject parent = entries.get(row);
        String itemType = DynamicObjectUtils.getStrPkValue(parent.getDynamicObject("itemid"), "itemtypeid");
        if (!GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemType)) {
            return;
        }
        long parentId = DynamicObjectUtils.getPkValue(parent);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(),
            order.getDynamicObjectType().getName());
        BigDecimal oldQty = stored == null ? BigDecimal.ZERO : stored.getDynamicObjectCollection("itementry").stream()
            .filter(entry -> DynamicObjectUtils.getPkValue(entry) == parentId)
            .map(entry -> entry.getBigDecimal("approveqty")).findFirst().orElse(BigDecimal.ZERO);
        if (oldQty.signum() == 0) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject child = entries.get(i);
            if (child.getLong("combineparentid") == parentId) {
                setQty(order, i, child.getBigDecimal("approveqty").multiply(parent.getBigDecimal("approveqty"))
                    .divide(oldQty, 6, RoundingMode.HALF_UP).stripTrailingZeros(), algo);
            }
        }
    }

    /**
     * Works the receipt rows' {@code billamount} and {@code isenough} out again against the order's
     * new {@code sumreceivableamount}: the rebate rows with an account, in their order, take their
     * amounts within the rule's cap (receivable x amountrate% when the rule is enabled and the
     * receivable reaches its amount, else 0); the prepaid rows then share what is left, each up to
     * what its account has available and the last one the whole rest. A row is enough when its
     * account has its bill amount available.
     */
    public static void setRecEntry(DynamicObject order, OcdbdMoneyRuleResult ruleResult) {
        BigDecimal receivable = order.getBigDecimal("sumreceivableamount");
        BigDecimal cap = "1".equals(ruleResult.getEnable()) && receivable.compareTo(ruleResult.getAmount()) >= 0
            ? receivable.multiply(ruleResult.getAmountRate())
                .divide(BigDecimalConstants.ONEHUNDRED, 2, RoundingMode.HALF_UP)
            : BigDecimal.ZERO;
        Map<Long, BigDecimal> available = new HashMap<>();
        List<DynamicObject> prepaidRows = new ArrayList<>();
        BigDecimal rest = receivable;
        for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
            if (isAccountRow(recEntry) && isRebate(recEntry)) {
                BigDecimal amount = amountOf(recEntry, false).min(cap).max(BigDecimal.ZERO);
                cap = cap.subtract(amount);
                rest = rest.subtract(amount);
                setBillAmount(order, recEntry, amount, available);
            } else if (isAccountRow(recEntry)) {
                prepaidRows.add(recEntry);
            }
        }
        for (DynamicObject recEntry : prepaidRows) {
            BigDecimal amount = rest.max(BigDecimal.ZERO);
            if (recEntry != prepaidRows.get(prepaidRows.size() - 1)) {
                amount = amount.min(available.computeIfAbsent(accountTypeId(recEntry), k -> RebateServiceHelper.getAvailableAmount(order, accountTypeId(recEntry)))
                    .max(BigDecimal.ZERO));
            }
            rest = rest.subtract(amount);
            setBillAmount(order, recEntry, amount, available);
        }
    }

    /**
     * Sets the new quantities (keys {@code sourceBillId_sourceEntryId}) on those rows of the source
     * sale orders, their plan rows following in proportion, recalculates the rows and totals and
     * saves the orders through the save operation; a batch edit's save skips validation and
     * automatic promotion, as the batch edit's own save does. Returns the save's error text, or null.
     */
    public static String batchEditSourceOrder(Map<String, BigDecimal> qtyMap, boolean isBatchEdit) {
        Map<Long, DynamicObject> orders = new LinkedHashMap<>();
        for (Map.Entry<String, BigDecimal> qtyEntry : qtyMap.entrySet()) {
            String[] key = qtyEntry.getKey().split("_");
            DynamicObject order = orders.computeIfAbsent(Long.parseLong(key[0]),
                id -> BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder"));
            DynamicObjectCollection entries = order == null ? new DynamicObjectCollection()
                : order.getDynamicObjectCollection("itementry");
            for (int row = 0; row < entries.size(); row++) {
                if (DynamicObjectUtils.getPkValue(entries.get(row)) == Long.parseLong(key[1])) {
                    setQty(order, row, qtyEntry.getValue(), new SaleOrderAlgorithmForBotp(order));
                }
            }
        }
        orders.values().forEach(order -> new SaleOrderAlgorithmForBotp(order).calTotalFields());
        OperateOption option = OperateOption.create();
        if (isBatchEdit) {
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("ignoreautopromotion", "true");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder",
            orders.values().toArray(new DynamicObject[0]), option);
        return result.isSuccess() ? null : OperationResultUtil.getErrorInfoMsg(result);
    }

    /**
     * Moves each change bill's receipt-row changes since the original on the accounts, as the
     * status the bill took from its original order has them: used when audited, occupied when
     * submitted, not at all otherwise; and only when rebate amounts are in use. Returns null when
     * nothing moves.
     */
    public static OperationResult batchUpdateAccountAmountByBizValid(DynamicObject[] orders) {
        List<AccountRecord> records = new ArrayList<>();
        for (DynamicObject order : SysParamsUtil.isUseRebateAmount() ? orders : new DynamicObject[0]) {
            DynamicObject[] bill = {order};
            if (Status.AUDITED.toString().equals(order.getString("billstatus"))) {
                records.addAll(accountRecords(bill, true, AccountUpdateTypeEnum.useAmount,
                    AccountUpdateTypeEnum.useAmountRelease, false));
            } else if (Status.SUBMITED.toString().equals(order.getString("billstatus"))) {
                records.addAll(accountRecords(bill, true, AccountUpdateTypeEnum.occupyAmount,
                    AccountUpdateTypeEnum.occupyAmountRelease, false));
            }
        }
        return records.isEmpty() ? null : RebateServiceHelper.updateAccount(records);
    }

    /** Row {@code row} takes {@code qty}; its plan rows share it in proportion, none more than is left, the last one the rest. */
    private static void setQty(DynamicObject order, int row, BigDecimal qty, SaleOrderAlgorithmForBotp algo) {
        DynamicObject entry = order.getDynamicObjectCollection("itementry").get(row);
        BigDecimal oldQty = entry.getBigDecimal("approveqty");
        entry.set("approveqty", qty);
        DynamicObjectCollection subRows = entry.getDynamicObjectCollection("subentryentity");
        BigDecimal rest = qty;
        for (DynamicObject subRow : subRows) {
            BigDecimal subQty = subRow == subRows.get(subRows.size() - 1) || oldQty.signum() == 0 ? rest
                : subRow.getBigDecimal("sub_qty").multiply(qty).divide(oldQty, Math.max(qty.scale(), 0), RoundingMode.HALF_UP).min(rest);
            subRow.set("sub_qty", subQty);
            rest = rest.subtract(subQty);
            algo.calQtysBySubQty(subRow);
        }
        algo.calQtysByApproveQty(row);
        algo.calByQty(row);
        algo.calStandardAmount(row);
    }

    private static void setBillAmount(DynamicObject order, DynamicObject recEntry, BigDecimal amount,
        Map<Long, BigDecimal> available) {
        BigDecimal left = available.computeIfAbsent(accountTypeId(recEntry), k -> RebateServiceHelper.getAvailableAmount(order, accountTypeId(recEntry)));
        recEntry.set("billamount", amount);
        recEntry.set("isenough", amount.compareTo(left) <= 0);
        available.put(accountTypeId(recEntry), left.subtract(amount));
    }

    private static void recalculate(DynamicObject order) {
        SaleOrderAlgorithmForBotp algo = new SaleOrderAlgorithmForBotp(order);
        for (int row = 0; row < order.getDynamicObjectCollection("itementry").size(); row++) {
            algo.calByQty(row);
        }
        algo.calTotalFields();
    }

    /** The rebate share of the order's item rows that are closed ({@code closed}) or open, among {@code entryIds} if given. */
    private static BigDecimal rebateShare(DynamicObject order, List<Long> entryIds, boolean closed) {
        BigDecimal share = BigDecimal.ZERO;
        for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
            if ((entryIds == null || entryIds.contains(DynamicObjectUtils.getPkValue(entry)))
                && CloseStatus.CLOSED.toString().equals(entry.getString("entryclosestatus")) == closed) {
                share = share.add(SaleOrderAlgorithmForBotp.baseTaxAmount(entry).subtract(entry.getBigDecimal("taxamount")));
            }
        }
        return share;
    }

    private static OperationResult updateRebateShare(DynamicObject[] orders, List<Long> entryIds, boolean closed,
        AccountUpdateTypeEnum updateType) {
        List<AccountRecord> records = new ArrayList<>();
        for (DynamicObject order : SysParamsUtil.isUseRebateAmount() ? orders : new DynamicObject[0]) {
            spreadOverRebateRows(order, rebateShare(order, entryIds, closed))
                .forEach((recEntry, amount) -> records.add(record(order, recEntry, amount, updateType)));
        }
        return RebateServiceHelper.updateAccount(records);
    }

    /** The share spread over the order's rebate rows with an account, in their order, each taking at most its amount. */
    private static Map<DynamicObject, BigDecimal> spreadOverRebateRows(DynamicObject order, BigDecimal share) {
        Map<DynamicObject, BigDecimal> given = new LinkedHashMap<>();
        for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
            if (share.signum() > 0 && isRebate(recEntry) && isAccountRow(recEntry)) {
                BigDecimal amount = share.min(amountOf(recEntry, false));
                given.put(recEntry, amount);
                share = share.subtract(amount);
            }
        }
        return given;
    }

    private static OperationResult updateAccounts(DynamicObject[] orders, boolean isChangeBill,
        AccountUpdateTypeEnum forward, AccountUpdateTypeEnum back) {
        return RebateServiceHelper.updateAccount(accountRecords(orders, isChangeBill, forward, back, false));
    }

    /**
     * One record per account row with an amount: {@code forward} for a positive one, {@code back} for a
     * negative one; with {@code lessClosedShare} the rebate rows, in their order, less what the order's
     * closed item rows gave back.
     */
    private static List<AccountRecord> accountRecords(DynamicObject[] orders, boolean isChangeBill,
        AccountUpdateTypeEnum forward, AccountUpdateTypeEnum back, boolean lessClosedShare) {
        List<AccountRecord> records = new ArrayList<>();
        for (DynamicObject order : orders) {
            Map<DynamicObject, BigDecimal> given = lessClosedShare
                ? spreadOverRebateRows(order, rebateShare(order, null, true)) : Map.of();
            for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
                BigDecimal amount = amountOf(recEntry, isChangeBill).subtract(given.getOrDefault(recEntry, BigDecimal.ZERO));
                if (isAccountRow(recEntry) && amount.signum() != 0) {
                    records.add(record(order, recEntry, amount.abs(), amount.signum() > 0 ? forward : back));
                }
            }
        }
        return records;
    }

    private static AccountRecord record(DynamicObject order, DynamicObject recEntry, BigDecimal amount,
        AccountUpdateTypeEnum updateType) {
        AccountRecord record = new AccountRecord();
        record.setChannelId(DynamicObjectUtils.getPkValue(order, "balancechannelid"));
        record.setAccountTypeId(accountTypeId(recEntry));
        record.setCurrencyId(DynamicObjectUtils.getPkValue(order, "settlecurrencyid"));
        record.setOrgId(DynamicObjectUtils.getPkValue(order, "settleorgid"));
        record.setAmount(amount);
        record.setBillId(order.getPkValue());
        record.setBillNo(order.getString("billno"));
        record.setUpdateType(updateType);
        return record;
    }

    private static BigDecimal amountOf(DynamicObject recEntry, boolean isChangeBill) {
        BigDecimal amount = recEntry.getBigDecimal("usedamount").add(recEntry.getBigDecimal("autouserebateamount"));
        return isChangeBill ? amount.subtract(recEntry.getBigDecimal("oldusedamount")) : amount;
    }

    private static String offsetType(DynamicObject recEntry) {
        return DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type");
    }

    private static boolean isRebate(DynamicObject recEntry) {
        return "1".equals(offsetType(recEntry)) || "4".equals(offsetType(recEntry));
    }

    /** A row of type "1", "2" or "4" naming an account type. */
    private static boolean isAccountRow(DynamicObject recEntry) {
        return (isRebate(recEntry) || "2".equals(offsetType(recEntry))) && accountTypeId(recEntry) != 0L;
    }

    private static long accountTypeId(DynamicObject recEntry) {
        return DynamicObjectUtils.getPkValue(recEntry, "accounttypeid");
    }
}
