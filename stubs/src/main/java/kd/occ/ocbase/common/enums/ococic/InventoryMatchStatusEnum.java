/*
 * Base-library replacement (kd.occ.ocbase): outcome of an inventory match.
 */
package kd.occ.ocbase.common.enums.ococic;

public enum InventoryMatchStatusEnum {
    ENOUGH("1"), NO_ENOUGH("2");

    private final String value;

    InventoryMatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
