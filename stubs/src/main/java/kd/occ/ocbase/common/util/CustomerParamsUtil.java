/*
 * Base-library replacement (kd.occ.ocbase): customer (sale org) parameters, stored as ocdbd_custparam
 * bills, one per sale org (reference org): inventorymatch (on-hand stock control, an InventoryMatchType
 * value), allotcontroltype (sellable-quantity control, a ControlType code), byocbsoc and byocbmall
 * (whether the order-time windows hold for orders from this module, or from the mall) and the time
 * windows as rows of entry timeentity (operation: the operation keys it holds for, begintimemillis and
 * endtimemillis: seconds of the day).
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;

public class CustomerParamsUtil {

    private static final String CUSTPARAM = "ocdbd_custparam";

    /** The org's on-hand stock control; NO_CONTROL when the org has no parameter or no value. */
    public static InventoryMatchType getInventoryMatch(long saleOrgId) {
        String value = DynamicObjectUtils.getString(getParam(saleOrgId), "inventorymatch");
        for (InventoryMatchType type : InventoryMatchType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return InventoryMatchType.NO_CONTROL;
    }

    /** The org's sellable-quantity control; null (no control) when the org has no parameter or no value. */
    public static ControlType getAllotControlType(long saleOrgId) {
        String value = DynamicObjectUtils.getString(getParam(saleOrgId), "allotcontroltype");
        for (ControlType type : ControlType.values()) {
            if (type.toString().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** The time-window rows of each org, keyed by the ids as given; an org without parameter gets an empty list. */
    public static Map<Object, List<DynamicObject>> getParamTimeEntityMap(Set<Object> saleOrgIds) {
        Map<Object, List<DynamicObject>> map = new HashMap<>(saleOrgIds.size());
        for (Object orgId : saleOrgIds) {
            DynamicObject param = getParam(orgId);
            map.put(orgId, param == null ? new ArrayList<>(0) : new ArrayList<>(param.getDynamicObjectCollection("timeentity")));
        }
        return map;
    }

    /** Whether the time windows hold for this module's orders, for every given org (false without parameter). */
    public static Map<Object, Boolean> isByOcbsoc(Set<Object> saleOrgIds) {
        return getFlagMap(saleOrgIds, "byocbsoc");
    }

    /** Whether the time windows hold for the mall's orders, for every given org (false without parameter). */
    public static Map<Object, Boolean> isByOcbmall(Set<Object> saleOrgIds) {
        return getFlagMap(saleOrgIds, "byocbmall");
    }

    private static Map<Object, Boolean> getFlagMap(Set<Object> saleOrgIds, String flag) {
        Map<Object, Boolean> map = new HashMap<>(saleOrgIds.size());
        saleOrgIds.forEach(orgId -> map.put(orgId, DynamicObjectUtils.getBoolean(getParam(orgId), flag)));
        return map;
    }

    private static DynamicObject getParam(Object saleOrgId) {
        if (saleOrgId == null) {
            return null;
        }
        List<DynamicObject> params = DataStore.query(CUSTPARAM, new QFilter("org", "=", saleOrgId).toArray());
        return params.isEmpty() ? null : params.get(0);
    }
}
