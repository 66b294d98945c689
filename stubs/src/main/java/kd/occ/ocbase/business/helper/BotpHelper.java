/*
 * Base-library replacement (kd.occ.ocbase): document conversion between bills.
 */
package kd.occ.ocbase.business.helper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;

public class BotpHelper {

    public static List<DynamicObject> getConvertResultBill(List<ListSelectedRow> rows, String srcEntity, String targetEntity, String ruleId, OperationResult result) {
        throw new UnsupportedOperationException("issue 6: delivery-record jobs");
    }

    public static OperationResult autoAditConvertDestBill(String targetEntity, List<DynamicObject> bills, String entryKey, String srcIdField, String srcNoField) {
        throw new UnsupportedOperationException("issue 6: delivery-record jobs");
    }
}
