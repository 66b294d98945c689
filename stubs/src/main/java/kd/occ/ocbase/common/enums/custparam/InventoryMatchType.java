/*
 * Base-library replacement (kd.occ.ocbase): how a customer's on-hand stock shortage is controlled.
 */
package kd.occ.ocbase.common.enums.custparam;

public enum InventoryMatchType {
    NO_CONTROL("0"), ERROR("1"), WARNNING("2");

    private final String value;

    InventoryMatchType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
