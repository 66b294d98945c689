package kd.occ.ocbsoc.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;

public class SaleOrderAlgorithmForBotp {

    private final DynamicObject order;

    public SaleOrderAlgorithmForBotp(DynamicObject order) {
        this.order = order;
    }

    public void calQtysBySubQty(DynamicObject subRow) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public void calQtysByApproveQty(int row) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public void calByQty(int row) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public void calStandardAmount(int row) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public void calTotalFields() {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }
}
