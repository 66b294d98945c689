/*
 * Base-library replacement (kd.occ.ocbase): bill status codes.
 */
package kd.occ.ocbase.common.status;

public enum Status {
    SUBMITED("B"), AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    /** The code as bills store it. */
    @Override
    public String toString() {
        return value;
    }
}
