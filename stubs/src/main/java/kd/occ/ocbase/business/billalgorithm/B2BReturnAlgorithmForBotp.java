/*
 * Base-library replacement (kd.occ.ocbase): recalculates a return order's row after one of its fields changed.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.constants.BigDecimalConstants;

public class B2BReturnAlgorithmForBotp {

    private final DynamicObject returnOrder;

    public B2BReturnAlgorithmForBotp(DynamicObject returnOrder) {
        this.returnOrder = returnOrder;
    }

    /**
     * Works item row {@code row} (index from 0) out again, whatever field changed, then the bill's totals
     * ({@code sum} + the row's amount fields). The price with tax is taxprice, or price × (1 + taxrate/100)
     * when the bill's istax is off (price = taxprice / (1 + taxrate/100) when it is on); taxamount =
     * qty × taxprice less the discount rate discount (percent), discountamount what that takes off;
     * amount = taxamount / (1 + taxrate/100), tax the difference. The rebate rate recdiscount (percent)
     * leaves what the row is worth alone, the rebate being one way the return is refunded, and lowers only
     * its actual prices: actualtaxprice = taxprice × (1 - discount/100) × (1 - recdiscount/100),
     * actualprice = actualtaxprice / (1 + taxrate/100). Local twins are × exchangerate (1 when unset).
     * Amounts round half up to 2 places, prices to 6.
     */
    public void calByEntryChange(String field, int row) {
        DynamicObjectCollection rows = returnOrder.getDynamicObjectCollection("itementry");
        DynamicObject entry = rows.get(row);
        BigDecimal taxFactor = BigDecimal.ONE.add(entry.getBigDecimal("taxrate").divide(BigDecimalConstants.ONEHUNDRED));
        if (returnOrder.getBoolean("istax")) {
            entry.set("price", entry.getBigDecimal("taxprice").divide(taxFactor, 6, RoundingMode.HALF_UP));
        } else {
            entry.set("taxprice", entry.getBigDecimal("price").multiply(taxFactor).setScale(6, RoundingMode.HALF_UP));
        }
        BigDecimal gross = entry.getBigDecimal("qty").multiply(entry.getBigDecimal("taxprice"));
        BigDecimal discountFactor = BigDecimal.ONE.subtract(entry.getBigDecimal("discount").divide(BigDecimalConstants.ONEHUNDRED));
        BigDecimal taxAmount = gross.multiply(discountFactor).setScale(2, RoundingMode.HALF_UP);
        BigDecimal amount = taxAmount.divide(taxFactor, 2, RoundingMode.HALF_UP);
        entry.set("discountamount", gross.setScale(2, RoundingMode.HALF_UP).subtract(taxAmount));
        entry.set("taxamount", taxAmount);
        entry.set("amount", amount);
        entry.set("tax", taxAmount.subtract(amount));
        BigDecimal actualTaxPrice = entry.getBigDecimal("taxprice").multiply(discountFactor).multiply(BigDecimal.ONE
            .subtract(entry.getBigDecimal("recdiscount").divide(BigDecimalConstants.ONEHUNDRED))).setScale(6, RoundingMode.HALF_UP);
        entry.set("actualtaxprice", actualTaxPrice);
        entry.set("actualprice", actualTaxPrice.divide(taxFactor, 6, RoundingMode.HALF_UP));
        BigDecimal rate = returnOrder.getBigDecimal("exchangerate");
        rate = rate.signum() == 0 ? BigDecimal.ONE : rate;
        BigDecimal localTaxAmount = taxAmount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        BigDecimal localAmount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        entry.set("localtaxamount", localTaxAmount);
        entry.set("localamount", localAmount);
        entry.set("localtax", localTaxAmount.subtract(localAmount));
        for (String name : new String[]{"taxamount", "amount", "tax", "localtaxamount", "localamount", "localtax"}) {
            returnOrder.set("sum" + name, rows.stream().map(r -> r.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
    }
}
