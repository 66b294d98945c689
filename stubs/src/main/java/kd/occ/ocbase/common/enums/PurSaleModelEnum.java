/*
 * Base-library replacement (kd.occ.ocbase): purchase-sale models of a delivery record (pursalemodel).
 */
package kd.occ.ocbase.common.enums;

public enum PurSaleModelEnum {
    SUBSTEP_ORG_SALE("B"), SYNC_ORG_SALE("C");

    private final String value;

    PurSaleModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
