package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class ReturnOrderHandler {

    /**
     * Works out the usage rows from the item rows. The rebate given back is the sum over the item rows of
     * taxamount × recdiscount / 100, rounded half up to 2 places; the rebate rows (receiptoffsetid
     * type not "2") share it in proportion to their usedamount, the last taking what rounding leaves (all
     * of it when they hold nothing); prepaid rows keep theirs. The refund total sumrecamount is then the
     * usedamount of all usage rows.
     */
    public static void calculateReturnOrderPaymentRecEntry(DynamicObject[] returnOrders) {
        for (DynamicObject returnOrder : returnOrders) {
            BigDecimal rebate = returnOrder.getDynamicObjectCollection("itementry").stream()
                .map(row -> row.getBigDecimal("taxamount").multiply(row.getBigDecimal("recdiscount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimalConstants.ONEHUNDRED, 2, RoundingMode.HALF_UP);
            DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
            List<DynamicObject> rebateRows = recEntryColl.stream()
                .filter(rec -> !"2".equals(DynamicObjectUtils.getString(rec.getDynamicObject("receiptoffsetid"), "type")))
                .collect(Collectors.toList());
            BigDecimal weight = rebateRows.stream().map(rec -> rec.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal left = rebate;
            for (int i = 0; i < rebateRows.size(); i++) {
                DynamicObject rec = rebateRows.get(i);
                BigDecimal share = i == rebateRows.size() - 1 ? left : weight.signum() == 0 ? BigDecimal.ZERO
                    : rebate.multiply(rec.getBigDecimal("usedamount")).divide(weight, 2, RoundingMode.HALF_UP);
                rec.set("usedamount", share);
                left = left.subtract(share);
            }
            returnOrder.set("sumrecamount", recEntryColl.stream().map(rec -> rec.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        }
    }

    /**
     * The change of the usage row's usedamount on the account of the bill's settlement channel
     * (balancechannelid), the row's account type and the bill's settlement currency, for its settlement
     * org, in the bill's name.
     */
    public static AccountRecord createAccountRecord(DynamicObject returnOrder, DynamicObject recEntry, AccountUpdateTypeEnum updateType) {
        AccountRecord record = new AccountRecord();
        record.setChannelId(DynamicObjectUtils.getPkValue(returnOrder, "balancechannelid"));
        record.setAccountTypeId(DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"));
        record.setCurrencyId(DynamicObjectUtils.getPkValue(returnOrder, "settlecurrencyid"));
        record.setOrgId(DynamicObjectUtils.getPkValue(returnOrder, "settleorgid"));
        record.setAmount(recEntry.getBigDecimal("usedamount"));
        record.setBillId(returnOrder.getPkValue());
        record.setBillNo(returnOrder.getString("billno"));
        record.setUpdateType(updateType);
        return record;
    }

    /**
     * Applies the records through the one account-update member. A bill it refuses changes no account,
     * gets its error (keyed by the bill) in {@code operationResult} and is taken out of the operation's
     * bills; the other bills' changes stand.
     */
    public static void batchUpdateRebateAccount(BeginOperationTransactionArgs e, OperationResult operationResult, List<AccountRecord> records) {
        OperationResult result = RebateServiceHelper.updateAccount(records);
        e.setDataEntities(CommonUtils.getOperateSuccessDynObjList(operationResult, result,
            Arrays.asList(e.getDataEntities())).toArray(new DynamicObject[0]));
    }

    /**
     * The key of the account the usage row draws on: the keys of the bill's settlement channel, the row's
     * account type and the bill's settlement currency joined by "_", so rows on one account share it.
     */
    public static String buildAvailableBalanceAmountKey(DynamicObject returnOrder, DynamicObject recEntry) {
        return DynamicObjectUtils.getPkValue(returnOrder, "balancechannelid") + "_"
            + DynamicObjectUtils.getPkValue(recEntry, "accounttypeid") + "_"
            + DynamicObjectUtils.getPkValue(returnOrder, "settlecurrencyid");
    }

    /** What the account of a key from buildAvailableBalanceAmountKey has available; null when there is none. */
    public static BigDecimal queryAvailableBalance(String key) {
        String[] ids = key.split("_");
        return RebateServiceHelper.getAvailableAmount(Long.parseLong(ids[0]), Long.parseLong(ids[1]), Long.parseLong(ids[2]));
    }
}
