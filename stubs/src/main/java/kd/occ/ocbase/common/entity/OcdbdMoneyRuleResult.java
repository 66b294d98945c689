/*
 * Base-library replacement (kd.occ.ocbase): a money-use rule: whether incentives may be used ("1" or
 * "0"), the order amount from which they may, and their cap in percent of the receivable.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class OcdbdMoneyRuleResult {

    private String enable;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountRate = BigDecimal.ZERO;

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountRate() {
        return amountRate;
    }

    public void setAmountRate(BigDecimal amountRate) {
        this.amountRate = amountRate;
    }
}
