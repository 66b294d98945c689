/*
 * Base-library replacement (kd.occ.ocbase): the module's system parameters, read from Java system
 * properties; each is off unless its property is "true".
 */
package kd.occ.ocbase.common.util;

public class SysParamsUtil {

    /** Rebate (incentive) amounts are used on orders and returns. */
    public static boolean isUseRebateAmount() {
        return Boolean.getBoolean("ocbsoc.userebateamount");
    }

    /** An order entry may be picked in several picking bills. */
    public static boolean isMultiplePicking() {
        return Boolean.getBoolean("ocbsoc.multiplepicking");
    }

    /** An order row may have a zero approved quantity. */
    public static boolean isOrderQtyZero() {
        return Boolean.getBoolean("ocbsoc.orderqtyzero");
    }
}
