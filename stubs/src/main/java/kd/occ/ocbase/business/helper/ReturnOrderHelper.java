/*
 * Base-library replacement (kd.occ.ocbase): return-order services.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.business.billalgorithm.B2BReturnAlgorithmForBotp;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class ReturnOrderHelper {

    /**
     * Spreads the rebate a return gives back over its item rows as one rebate discount rate:
     * recdiscount = the usedamount of its rebate rows (usage rows whose receiptoffsetid type is not "2",
     * prepaid: the ones the validator caps) over the item rows' taxamount, in percent to 6 places, 0 when
     * the rows are worth nothing. Each row whose rate changes is recalculated with B2BReturnAlgorithmForBotp.
     */
    public static void calRecDiscount(DynamicObject[] returnOrders) {
        for (DynamicObject returnOrder : returnOrders) {
            BigDecimal used = returnOrder.getDynamicObjectCollection("recentryentity").stream()
                .filter(rec -> !"2".equals(DynamicObjectUtils.getString(rec.getDynamicObject("receiptoffsetid"), "type")))
                .map(rec -> rec.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObjectCollection rows = returnOrder.getDynamicObjectCollection("itementry");
            BigDecimal worth = rows.stream().map(row -> row.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal rate = worth.signum() == 0 ? BigDecimal.ZERO
                : used.multiply(BigDecimalConstants.ONEHUNDRED).divide(worth, 6, RoundingMode.HALF_UP);
            B2BReturnAlgorithmForBotp algo = new B2BReturnAlgorithmForBotp(returnOrder);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getBigDecimal("recdiscount").compareTo(rate) != 0) {
                    rows.get(i).set("recdiscount", rate);
                    algo.calByEntryChange("recdiscount", i);
                }
            }
        }
    }
}
