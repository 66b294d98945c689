/*
 * Base-library replacement (kd.occ.ocbase): sale order status codes.
 */
package kd.occ.ocbase.common.status;

public enum SaleOrderStatus {
    DRAFT("A"), SUBMIT("B");

    private final String value;

    SaleOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
