/*
 * Base-library replacement (kd.occ.ocbase): promotion matching of a sale order. No promotion is fed to
 * it here, so it is a plain stand-in that changes nothing.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;

public class SaleOrderMatchPromotionForOperation {

    public SaleOrderMatchPromotionForOperation(DynamicObject order) {
    }

    public void matchPromotion() {
    }
}
