/*
 * Base-library replacement (kd.occ.ocbase): the inventory check of one order row (customerKey is the
 * row's key): sellable quantity and on-hand stock, each enough or not.
 */
package kd.occ.ocbase.common.pojo.ocic;

import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;

public class InventoryMatchResultVO {

    private String customerKey;
    private InventoryMatchStatusEnum queryAllotStatus;
    private InventoryMatchStatusEnum entityInvStatus;

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public InventoryMatchStatusEnum getQueryAllotStatus() {
        return queryAllotStatus;
    }

    public void setQueryAllotStatus(InventoryMatchStatusEnum queryAllotStatus) {
        this.queryAllotStatus = queryAllotStatus;
    }

    public InventoryMatchStatusEnum getEntityInvStatus() {
        return entityInvStatus;
    }

    public void setEntityInvStatus(InventoryMatchStatusEnum entityInvStatus) {
        this.entityInvStatus = entityInvStatus;
    }
}
