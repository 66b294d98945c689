/*
 * Base-library replacement (kd.occ.ocbase): recalculates a return order's row after one of its fields changed.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;

public class B2BReturnAlgorithmForBotp {

    private final DynamicObject returnOrder;

    public B2BReturnAlgorithmForBotp(DynamicObject returnOrder) {
        this.returnOrder = returnOrder;
    }

    public void calByEntryChange(String field, int row) {
        throw new UnsupportedOperationException("issue 5: return-order jobs");
    }
}
