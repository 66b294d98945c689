package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;

public class SaleOrderHelper {

    public static void calcualteSumUnRecAmount(DynamicObject order) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void calRecDiscount(DynamicObject[] orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void CancelCalRecDiscount(DynamicObject[] orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orders, boolean isChangeBill) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orders, boolean isChangeBill) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void releaseRebateAccountByRecCheck(DynamicObject[] orders, boolean isChangeBill) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orders, boolean isChangeBill) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orders, boolean isChangeBill) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static OperationResult releaseRebateAccountByEntryClose(DynamicObject[] orders, List<Long> entryIds) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static OperationResult releaseRebateAccountByEntryUnClose(DynamicObject[] orders, List<Long> entryIds) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void setAutoUseRebateAmount(DynamicObject order) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void saveSaleOrderPaystatus(List<DynamicObject> orders, List<OrderRecCheckResult> checkResults, boolean autoSave) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void editCombEntry(DynamicObject order, int row, SaleOrderAlgorithmForBotp algo) {
        throw new UnsupportedOperationException("issue 4: batch edit and change bills");
    }

    public static void setRecEntry(DynamicObject order, OcdbdMoneyRuleResult ruleResult) {
        throw new UnsupportedOperationException("issue 4: batch edit and change bills");
    }

    public static String batchEditSourceOrder(Map<String, BigDecimal> qtyMap, boolean isBatchEdit) {
        throw new UnsupportedOperationException("issue 4: batch edit and change bills");
    }

    public static OperationResult batchUpdateAccountAmountByBizValid(DynamicObject[] orders) {
        throw new UnsupportedOperationException("issue 4: batch edit and change bills");
    }
}
