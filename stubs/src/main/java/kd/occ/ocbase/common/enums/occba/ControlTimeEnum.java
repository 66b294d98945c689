/*
 * Base-library replacement (kd.occ.ocbase): when the money-use setting checks accounts.
 */
package kd.occ.ocbase.common.enums.occba;

public enum ControlTimeEnum {
    NO_CONTROL("0"), SUBMIT("1"), AUDIT("2");

    private final String value;

    ControlTimeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
