/*
 * Base-library replacement (kd.occ.ocbase): close status codes of bills and rows.
 */
package kd.occ.ocbase.common.enums;

public enum CloseStatus {
    CLOSED("B");

    private final String value;

    CloseStatus(String value) {
        this.value = value;
    }

    /** The code as bills store it. */
    @Override
    public String toString() {
        return value;
    }
}
