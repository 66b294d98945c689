/*
 * Base-library replacement (kd.occ.ocbase): document conversion between bills. A conversion rule maps
 * fields of the chosen source entry rows onto the rows (billentry) of one new target bill per source
 * bill; each target row links back through the host's fields srcbillentity, srcbillid, srcbillentryid.
 */
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BotpHelper {

    /** Delivery-record row to in-bill row: material, unit, lot and the signed quantity. */
    private static final String[][] SIGNED_ROW = {{"materialid", "material"}, {"unit", "unit"},
        {"lotnumber", "lotnumber"}, {"ociclot", "lot"}, {"thissignbotpqty", "qty"}};
    /** Source field to target field pairs by rule: delivery record to purchase in-bill, to channel in-bill. */
    private static final Map<String, String[][]> RULES = Map.of("1047911093026233344", SIGNED_ROW,
        "1125282269960051712", SIGNED_ROW);

    /**
     * One target bill (status A) per source bill, in the rows' order, with one row per chosen row.
     * A source bill that is not stored, or whose chosen row is not stored or maps to no material, gets
     * no target bill and an Error under its key in {@code result}.
     */
    public static List<DynamicObject> getConvertResultBill(List<ListSelectedRow> rows, String srcEntity, String targetEntity, String ruleId, OperationResult result) {
        String[][] fields = RULES.get(ruleId);
        if (fields == null) {
            throw new IllegalArgumentException("no conversion rule " + ruleId);
        }
        Map<String, List<ListSelectedRow>> bySource = new LinkedHashMap<>();
        for (ListSelectedRow row : rows) {
            bySource.computeIfAbsent(QFilter.normalize(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (List<ListSelectedRow> chosen : bySource.values()) {
            Object srcId = chosen.get(0).getPrimaryKeyValue();
            DynamicObject source = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            target.set("billstatus", "A");
            String error = source == null ? "the source bill is not stored" : null;
            for (int i = 0; error == null && i < chosen.size(); i++) {
                String entryId = QFilter.normalize(chosen.get(i).getEntryPrimaryKeyValue());
                DynamicObject srcRow = source.getDynamicObjectCollection(chosen.get(i).getEntryEntityKey()).stream()
                    .filter(r -> QFilter.normalize(r.getPkValue()).equals(entryId)).findFirst().orElse(null);
                DynamicObject row = target.getDynamicObjectCollection("billentry").addNew();
                for (String[] field : fields) {
                    row.set(field[1], srcRow == null ? null : srcRow.get(field[0]));
                }
                if (srcRow == null || row.get("material") == null) {
                    error = "row " + entryId + (srcRow == null ? " is not stored" : " has no material");
                }
                row.set("srcbillentity", srcEntity);
                row.set("srcbillid", srcId);
                row.set("srcbillentryid", chosen.get(i).getEntryPrimaryKeyValue());
            }
            if (error == null) {
                targets.add(target);
            } else {
                OperateErrorInfo info = new OperateErrorInfo("botp_convert_error", ErrorLevel.Error, srcId);
                info.setMessage((source == null ? srcId : source.getString("billno")) + ": " + error);
                result.addErrorInfo(info);
                result.setSuccess(false);
            }
        }
        return targets;
    }

    /**
     * Names each target row's source bill through {@code srcIdField} (its key) and {@code srcNoField}
     * (its billno), then saves, submits and audits the bills one by one through the operation engine.
     * A bill stops at its first failed operation and gives an Error under its source bill's key.
     */
    public static OperationResult autoAditConvertDestBill(String targetEntity, List<DynamicObject> bills, String entryKey, String srcIdField, String srcNoField) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            Object srcId = null;
            String srcNo = null;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject source = BusinessDataServiceHelper.loadSingle(row.get("srcbillid"), row.getString("srcbillentity"));
                srcId = row.get("srcbillid");
                srcNo = source == null ? null : source.getString("billno");
                row.set(srcIdField, srcId);
                row.set(srcNoField, srcNo);
            }
            for (String op : new String[]{"save", "submit", "audit"}) {
                OperationResult opResult = OperationServiceHelper.executeOperate(op, targetEntity,
                    new DynamicObject[]{bill}, OperateOption.create());
                if (!opResult.isSuccess()) {
                    StringBuilder message = new StringBuilder(srcNo + ": " + op + " " + targetEntity + " failed");
                    if (opResult.getMessage() != null) {
                        message.append("; ").append(opResult.getMessage());
                    }
                    for (IOperateInfo opInfo : opResult.getAllErrorOrValidateInfo()) {
                        message.append("; ").append(opInfo.getMessage());
                    }
                    OperateErrorInfo info = new OperateErrorInfo("botp_audit_error", ErrorLevel.Error, srcId);
                    info.setMessage(message.toString());
                    result.addErrorInfo(info);
                    result.setSuccess(false);
                    break;
                }
            }
        }
        return result;
    }
}
