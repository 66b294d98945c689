/*
 * Base-library replacement (kd.occ.ocbase): goods type keys (an item's itemtypeid).
 */
package kd.occ.ocbase.common.enums;

public enum GoodsTypeEnum {
    COMBINEGOODS("3");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
