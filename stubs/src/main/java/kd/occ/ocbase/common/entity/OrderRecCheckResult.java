/*
 * Base-library replacement (kd.occ.ocbase): the account check of one order: whether its prepaid
 * accounts cover it, and the money-use setting's control time and type.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

/**
 * Mutable holder of one order's account check with getters and setters; usedAmount starts at zero,
 * while status, control time and control type start null.
 */
public class OrderRecCheckResult {

    private long orderId;
    private BigDecimal usedAmount = BigDecimal.ZERO;
    private RecCheckStatusEnum recCheckStatus;
    private ControlTimeEnum controlTime;
    private ControlTypeEnum controlType;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }

    public RecCheckStatusEnum getRecCheckStatus() {
        return recCheckStatus;
    }

    public void setRecCheckStatus(RecCheckStatusEnum recCheckStatus) {
        this.recCheckStatus = recCheckStatus;
    }

    public ControlTimeEnum getControlTime() {
        return controlTime;
    }

    public void setControlTime(ControlTimeEnum controlTime) {
        this.controlTime = controlTime;
    }

    public ControlTypeEnum getControlType() {
        return controlType;
    }

    public void setControlType(ControlTypeEnum controlType) {
        this.controlType = controlType;
    }
}
