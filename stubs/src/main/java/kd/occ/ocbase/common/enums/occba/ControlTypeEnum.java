/*
 * Base-library replacement (kd.occ.ocbase): what the money-use setting does with a short account.
 */
package kd.occ.ocbase.common.enums.occba;

public enum ControlTypeEnum {
    CANCEL("1"), WARNING("2");

    private final String value;

    ControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
