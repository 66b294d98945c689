/*
 * Base-library replacement (kd.occ.ocbase): rebate and prepaid accounts of other modules. An account is
 * a stored ocdbd_account bill named by its settlement channel (channel), account type (accounttype)
 * and currency (currency); it holds a balance and an occupied amount (occupiedamount), and what it
 * has available is the balance less the occupied amount. Its used amount (usedamount) counts what
 * bills have used of it.
 * The money-use settings are stored ocdbd_moneyusesetting bills: the entity of the bills they control
 * (entity), their bill type (reference billtype), when accounts are checked (controltime: "0" not,
 * "1" on submit, "2" on audit) and what a short account does (controltype: "1" cancels, "2" warns).
 * The account check of an order looks at the prepaid accounts of its receipt rows (recentryentity) of
 * offset type (receiptoffsetid.type) "2", each found by the order's settlement channel
 * (balancechannelid), the row's account type (accounttypeid) and the order's currency
 * (settlecurrencyid).
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

public class RebateServiceHelper {

    public static final String ACCOUNT = "ocdbd_account";
    private static final String MONEY_USE_SETTING = "ocdbd_moneyusesetting";
    private static final String SALE_ORDER = "ocbsoc_saleorder";

    /** The stored account of the channel, account type and currency, or null. */
    public static DynamicObject getAccount(long channelId, long accountTypeId, long currencyId) {
        QFilter filter = new QFilter("channel", "=", channelId).and("accounttype", "=", accountTypeId)
            .and("currency", "=", currencyId);
        List<DynamicObject> accounts = DataStore.query(ACCOUNT, filter.toArray());
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** What the account has available (balance less occupied), or null when there is no account. */
    public static BigDecimal getAvailableAmount(long channelId, long accountTypeId, long currencyId) {
        DynamicObject account = getAccount(channelId, accountTypeId, currencyId);
        return account == null ? null : available(account);
    }

    /**
     * Applies the records bill by bill, in their order. An occupation or a use takes from what the
     * account has available; its release gives it back. A bill whose records name no account, or
     * would occupy or use more than is available, changes nothing and gets an error under its key in
     * the returned result; the other bills' changes are stored.
     */
    public static OperationResult updateAccount(List<AccountRecord> records) {
        OperationResult result = new OperationResult();
        Map<String, DynamicObject> accounts = new LinkedHashMap<>();
        Map<String, List<AccountRecord>> bills = new LinkedHashMap<>();
        for (AccountRecord record : records) {
            bills.computeIfAbsent(QFilter.normalize(record.getBillId()), k -> new java.util.ArrayList<>()).add(record);
        }
        for (List<AccountRecord> billRecords : bills.values()) {
            Map<String, DynamicObject> changed = new LinkedHashMap<>();
            String error = null;
            for (AccountRecord record : billRecords) {
                String key = record.getChannelId() + "_" + record.getAccountTypeId() + "_" + record.getCurrencyId();
                DynamicObject account = changed.get(key);
                if (account == null) {
                    DynamicObject stored = accounts.containsKey(key) ? accounts.get(key)
                        : getAccount(record.getChannelId(), record.getAccountTypeId(), record.getCurrencyId());
                    account = stored == null ? null : DataStore.copy(stored, null);
                }
                if (account == null) {
                    error = "no account of type " + record.getAccountTypeId() + " for channel " + record.getChannelId();
                    break;
                }
                error = apply(account, record);
                if (error != null) {
                    break;
                }
                changed.put(key, account);
            }
            if (error != null) {
                OperateErrorInfo info = new OperateErrorInfo("accountupdate_error", ErrorLevel.Error,
                    billRecords.get(0).getBillId());
                info.setMessage(billRecords.get(0).getBillNo() + ": " + error);
                result.addErrorInfo(info);
            } else {
                accounts.putAll(changed);
            }
        }
        accounts.values().forEach(DataStore::save);
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /**
     * The money-use settings of the entity's bills by bill type id, each as
     * "settingId_controltype_controltime".
     */
    public static Map<Long, String> getMoneyUseSettingDataMap(String entityName) {
        Map<Long, String> settings = new HashMap<>();
        for (DynamicObject setting : DataStore.query(MONEY_USE_SETTING, new QFilter("entity", "=", entityName).toArray())) {
            settings.put(setting.getLong("billtype_id"), String.join("_", QFilter.normalize(setting.getPkValue()),
                setting.getString("controltype"), setting.getString("controltime")));
        }
        return settings;
    }

    /**
     * The account check of each order: paid ({@link RecCheckStatusEnum#PAYMENT}) when nothing is left
     * unreceived (sumunrecamount) or its prepaid accounts together have that much available; the
     * used amount is the unreceived amount.
     */
    public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> orders) {
        Map<Long, String> settings = getMoneyUseSettingDataMap(SALE_ORDER);
        List<OrderRecCheckResult> results = new ArrayList<>(orders.size());
        for (DynamicObject order : orders) {
            BigDecimal unreceived = order.getBigDecimal("sumunrecamount");
            BigDecimal available = prepaidAmounts(order, false).keySet().stream()
                .map(accountTypeId -> getAvailableAmount(order, accountTypeId)).reduce(BigDecimal.ZERO, BigDecimal::add);
            results.add(checkResult(order, settings, unreceived,
                unreceived.signum() <= 0 || available.compareTo(unreceived) >= 0));
        }
        return results;
    }

    /**
     * The account check of each change bill: its prepaid rows' change since the original
     * (usedamount - oldusedamount), summed per account; paid when no account's increase is above
     * what it has available. The used amount is the whole change. The setting is that of the
     * original order's bill type (srcbilltypeid).
     */
    public static List<OrderRecCheckResult> verifyRebateAccountAmountByBizValid(List<DynamicObject> orders) {
        Map<Long, String> settings = getMoneyUseSettingDataMap(SALE_ORDER);
        List<OrderRecCheckResult> results = new ArrayList<>(orders.size());
        for (DynamicObject order : orders) {
            Map<Long, BigDecimal> changes = prepaidAmounts(order, true);
            boolean paid = changes.entrySet().stream().allMatch(change -> change.getValue().signum() <= 0
                || change.getValue().compareTo(getAvailableAmount(order, change.getKey())) <= 0);
            BigDecimal change = changes.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            results.add(checkResult(order, settings, change, paid));
        }
        return results;
    }

    /** The order's prepaid rows' amounts (or their changes since the original) by account type. */
    private static Map<Long, BigDecimal> prepaidAmounts(DynamicObject order, boolean isChange) {
        Map<Long, BigDecimal> changes = new LinkedHashMap<>();
        for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
            DynamicObject offset = recEntry.getDynamicObject("receiptoffsetid");
            long accountTypeId = recEntry.getLong("accounttypeid_id");
            if (offset != null && "2".equals(offset.getString("type")) && accountTypeId != 0L) {
                BigDecimal amount = recEntry.getBigDecimal("usedamount");
                changes.merge(accountTypeId, isChange ? amount.subtract(recEntry.getBigDecimal("oldusedamount")) : amount,
                    BigDecimal::add);
            }
        }
        return changes;
    }

    /** What the order's account of this type (settlement channel, settlement currency) has available, 0 without one. */
    public static BigDecimal getAvailableAmount(DynamicObject order, long accountTypeId) {
        BigDecimal available = getAvailableAmount(order.getLong("balancechannelid_id"), accountTypeId,
            order.getLong("settlecurrencyid_id"));
        return available == null ? BigDecimal.ZERO : available;
    }

    private static OrderRecCheckResult checkResult(DynamicObject order, Map<Long, String> settings, BigDecimal usedAmount,
        boolean paid) {
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(order.getDynamicObjectType().getName());
        String setting = settings.get(order.getLong(isChangeBill ? "srcbilltypeid_id" : "billtypeid_id"));
        String[] parts = setting == null ? new String[]{"", "", ControlTimeEnum.NO_CONTROL.getValue()} : setting.split("_");
        OrderRecCheckResult result = new OrderRecCheckResult();
        result.setOrderId(order.getLong("id"));
        result.setUsedAmount(usedAmount);
        result.setRecCheckStatus(paid ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.NOT_PAYMENT);
        result.setControlTime(Arrays.stream(ControlTimeEnum.values()).filter(time -> time.getValue().equals(parts[2]))
            .findFirst().orElse(ControlTimeEnum.NO_CONTROL));
        result.setControlType(Arrays.stream(ControlTypeEnum.values()).filter(type -> type.getValue().equals(parts[1]))
            .findFirst().orElse(null));
        return result;
    }

    private static String apply(DynamicObject account, AccountRecord record) {
        BigDecimal amount = record.getAmount() == null ? BigDecimal.ZERO : record.getAmount();
        boolean takes = record.getUpdateType().name().endsWith("Amount");
        if (takes && amount.compareTo(available(account)) > 0) {
            return "the account of type " + record.getAccountTypeId() + " has " + available(account).toPlainString()
                + " available, " + amount.toPlainString() + " asked";
        }
        switch (record.getUpdateType()) {
            case occupyAmount -> add(account, "occupiedamount", amount);
            case occupyAmountRelease -> add(account, "occupiedamount", amount.negate());
            case useAmount -> {
                add(account, "balance", amount.negate());
                add(account, "usedamount", amount);
            }
            case useAmountRelease -> {
                add(account, "balance", amount);
                add(account, "usedamount", amount.negate());
            }
        }
        return null;
    }

    private static BigDecimal available(DynamicObject account) {
        return account.getBigDecimal("balance").subtract(account.getBigDecimal("occupiedamount"));
    }

    private static void add(DynamicObject account, String field, BigDecimal amount) {
        account.set(field, account.getBigDecimal(field).add(amount));
    }
}
