/*
 * Base-library replacement (kd.occ.ocbase): price fetching for a sale order's rows.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.PriceFetchParam;

public class SaleOrderFetchTaxPriceBotp {

    private final DynamicObject order;

    public SaleOrderFetchTaxPriceBotp(DynamicObject order) {
        this.order = order;
    }

    public PriceFetchParam builderPriceFetchParam(int row) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }
}
