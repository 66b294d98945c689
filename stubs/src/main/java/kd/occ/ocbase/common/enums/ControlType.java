/*
 * Base-library replacement (kd.occ.ocbase): how a customer's sellable-quantity shortage is controlled.
 */
package kd.occ.ocbase.common.enums;

public enum ControlType {
    STRONG_CONTROL("1"), WARNNING("2");

    private final String value;

    ControlType(String value) {
        this.value = value;
    }

    /** The code as bills store it. */
    @Override
    public String toString() {
        return value;
    }
}
