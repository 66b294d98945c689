package kd.occ.ocbsoc.business.handle;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class DeliveryRecordHandler {

    public static Map<Object, Object> batchCreateItemLot(List<DynamicObject> records) {
        throw new UnsupportedOperationException("issue 6: delivery-record jobs");
    }

    public static Map<Object, Object> batchCreateItemSnMainFile(List<DynamicObject> records, Map<Object, Object> lotMap) {
        throw new UnsupportedOperationException("issue 6: delivery-record jobs");
    }

    public static void setDeliveryBillSnMainFile(List<DynamicObject> records, Map<Object, Object> snMainMap) {
        throw new UnsupportedOperationException("issue 6: delivery-record jobs");
    }
}
