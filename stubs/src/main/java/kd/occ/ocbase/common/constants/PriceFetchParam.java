/*
 * Base-library replacement (kd.occ.ocbase): what a row's price is fetched by: the order and its row
 * index, the row's item and unit, the order's sale org and ordering channel.
 */
package kd.occ.ocbase.common.constants;

import kd.bos.dataentity.entity.DynamicObject;

public class PriceFetchParam {

    private final DynamicObject order;
    private final int row;
    private final long itemId;
    private final long unitId;
    private final long saleOrgId;
    private final long channelId;

    public PriceFetchParam(DynamicObject order, int row, long itemId, long unitId, long saleOrgId, long channelId) {
        this.order = order;
        this.row = row;
        this.itemId = itemId;
        this.unitId = unitId;
        this.saleOrgId = saleOrgId;
        this.channelId = channelId;
    }

    public DynamicObject getOrder() {
        return order;
    }

    public int getRow() {
        return row;
    }

    public long getItemId() {
        return itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public long getChannelId() {
        return channelId;
    }
}
