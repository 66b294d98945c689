/*
 * Base-library replacement (kd.occ.ocbase): price fetching for a sale order's rows.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SaleOrderFetchTaxPriceBotp {

    private final DynamicObject order;

    public SaleOrderFetchTaxPriceBotp(DynamicObject order) {
        this.order = order;
    }

    /** The parameter of item row {@code row} (0-based): its item and unit, the order's sale org and ordering channel. */
    public PriceFetchParam builderPriceFetchParam(int row) {
        DynamicObject entry = order.getDynamicObjectCollection("itementry").get(row);
        return new PriceFetchParam(order, row, DynamicObjectUtils.getPkValue(entry, "itemid"),
            DynamicObjectUtils.getPkValue(entry, "unit"), DynamicObjectUtils.getPkValue(order, "saleorgid"),
            DynamicObjectUtils.getPkValue(order, "orderchannelid"));
    }
}
