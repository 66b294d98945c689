/*
 * After the save transaction, sets each delivery record's billstatus to "B" and fills an empty or
 * "0" distributionstatus from whether a distribution channel is linked. It then creates item lots,
 * builds serial-number main files from those lots and writes the serial-number references back
 * onto the records. Finally it persists the same record objects with an update.
 */
package kd.occ.ocbsoc.opplugin.delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;
import kd.occ.ocbsoc.business.handle.DeliveryRecordHandler;

public class DeliveryRecordSavePlugin extends OcBaseOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] deliverRecords = e.getDataEntities();
        // A null or empty batch has nothing to stamp or persist, so the method stops before any
        // handler call.
        if (deliverRecords == null || deliverRecords.length <= 0) {
            return;
        }
        List<DynamicObject> deliverList = new ArrayList<>(deliverRecords.length);
        for (DynamicObject dynamicObject : deliverRecords) {
            dynamicObject.set("billstatus", "B");
            String distriStatus = dynamicObject.getString("distributionstatus");
            // An explicitly set status other than "0" is kept; for example, a record with status
            // "0" and channel pk 123 becomes "1", while one with no channel stays "0".
            if (StringUtils.isEmpty(distriStatus) || "0".equals(distriStatus)) {
                long distributionChannelId = DynamicObjectUtils.getPkValue(dynamicObject, "distributionchannelid");
                dynamicObject.set("distributionstatus", distributionChannelId > 0 ? "1" : "0");
            }
            deliverList.add(dynamicObject);
        }
        if (!deliverList.isEmpty()) {
            // The lot map must be built first because the serial-number main files are created
            // against these lots.
            Map<Object, Object> lotMap = DeliveryRecordHandler.batchCreateItemLot(deliverList);
            Map<Object, Object> snmainMap = DeliveryRecordHandler.batchCreateItemSnMainFile(deliverList, lotMap);
            DeliveryRecordHandler.setDeliveryBillSnMainFile(deliverList, snmainMap);
            // deliverList holds the very objects in e.getDataEntities(), so updating the array
            // persists the changes made above.
            SaveServiceHelper.update(e.getDataEntities());
        }
    }
}
