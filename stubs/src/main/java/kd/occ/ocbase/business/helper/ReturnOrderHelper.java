/*
 * Base-library replacement (kd.occ.ocbase): return-order services.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ReturnOrderHelper {

    public static void calRecDiscount(DynamicObject[] returnOrders) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }
}
