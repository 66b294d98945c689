/*
 * Base-library replacement (kd.occ.ocbase): customer (sale org) parameters.
 */
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;

public class CustomerParamsUtil {

    public static InventoryMatchType getInventoryMatch(long saleOrgId) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static ControlType getAllotControlType(long saleOrgId) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static Map<Object, List<DynamicObject>> getParamTimeEntityMap(Set<Object> saleOrgIds) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static Map<Object, Boolean> isByOcbsoc(Set<Object> saleOrgIds) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static Map<Object, Boolean> isByOcbmall(Set<Object> saleOrgIds) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }
}
