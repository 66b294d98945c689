/*
 * Base-library replacement (kd.occ.ocbase): inventory of other modules: available quantity per item, stock org and warehouse.
 */
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;

public class SaleOrderMatchInventoryHelper {

    public static List<JSONObject> reserveAllotResultByBill(List<DynamicObject> orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static void releaseAllotResultByBill(List<DynamicObject> orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }

    public static List<InventoryMatchResultVO> verifyInventoryEnoughByBill(List<DynamicObject> orders) {
        throw new UnsupportedOperationException("issue 3: sale-order jobs");
    }
}
