package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

public class ReturnOrderHandler {

    public static void calateReturnOrderPaymentRecEntry(DynamicObject[] returnOrders) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }

    public static AccountRecord createAccountRecord(DynamicObject returnOrder, DynamicObject recEntry, AccountUpdateTypeEnum updateType) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }

    public static void batchUpdateRebateAccount(BeginOperationTransactionArgs e, OperationResult operationResult, List<AccountRecord> records) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }

    public static String buildAvailableBalanceAmountKey(DynamicObject returnOrder, DynamicObject recEntry) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }

    public static BigDecimal queryAvailableBalance(String key) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }
}
