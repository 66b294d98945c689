/*
 * Base-library replacement (kd.occ.ocbase): pay status of an order after the account check (paystatus).
 */
package kd.occ.ocbase.common.enums;

public enum RecCheckStatusEnum {
    PAYMENT("A"), NOT_PAYMENT("B");

    private final String value;

    RecCheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
