/*
 * Base-library replacement (kd.occ.ocbase): bill status codes.
 */
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
    DRAFT("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
