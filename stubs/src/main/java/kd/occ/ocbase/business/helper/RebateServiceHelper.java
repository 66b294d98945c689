/*
 * Base-library replacement (kd.occ.ocbase): rebate and prepaid accounts of other modules. An account is
 * a stored ocdbd_account bill named by its settlement channel (channel), account type (accounttype)
 * and currency (currency); it holds a balance and an occupied amount (occupiedamount), and what it
 * has available is the balance less the occupied amount. Its used amount (usedamount) counts what
 * bills have used of it.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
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

public class RebateServiceHelper {

    public static final String ACCOUNT = "ocdbd_account";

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

    public static Map<Long, String> getMoneyUseSettingDataMap(String entityName) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static List<OrderRecCheckResult> verifyRebateAccountAmountByBizValid(List<DynamicObject> orders) {
        throw new UnsupportedOperationException("issue 4: batch edit and change bills");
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
