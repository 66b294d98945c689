package kd.occ.ocbsoc.business.handle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * Lots and serial-number main files of delivery records. A {@code deliverydetail} row names its
 * material ({@code materialid}), its lot number ({@code lotnumber}) and its lot master record
 * ({@code ociclot}, a {@value #LOT} bill: {@code number}, {@code material}); its serial numbers are
 * the rows of its sub-entry {@code snentity} ({@code serialnumber} and the main-file reference
 * {@code snmainfile}, a {@value #SN_MAIN_FILE} bill: {@code number}, {@code material}, {@code lot}).
 */
public class DeliveryRecordHandler {

    private static final String LOT = "ococic_lot";
    private static final String SN_MAIN_FILE = "ococic_snmainfile";

    /**
     * For each row with a non-blank lot number, finds the lot of that number and material, or
     * creates one, sets the row's {@code ociclot} and maps {@code lotnumber_rowKey} to the lot's key.
     */
    public static Map<Object, Object> batchCreateItemLot(List<DynamicObject> records) {
        Map<Object, Object> lotMap = new HashMap<>();
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("deliverydetail")) {
                String lotNumber = row.getString("lotnumber");
                if (StringUtils.isNull(lotNumber)) {
                    continue;
                }
                long lotId = findOrCreate(LOT, lotNumber, true, DynamicObjectUtils.getPkValue(row, "materialid"), 0L);
                DynamicObjectUtils.setDynamicObjectLPkValue(row, "ociclot", lotId);
                lotMap.put(lotKey(row), lotId);
            }
        }
        return lotMap;
    }

    /**
     * For each non-blank serial number on the rows, finds its main file by the number alone (a
     * serial number names one main file) or creates one with the row's material and the lot
     * {@code lotMap} holds under {@code lotnumber_rowKey} (none when absent or 0); maps serial
     * number to main-file key.
     */
    public static Map<Object, Object> batchCreateItemSnMainFile(List<DynamicObject> records, Map<Object, Object> lotMap) {
        Map<Object, Object> snMainMap = new HashMap<>();
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("deliverydetail")) {
                long lotId = Convert.toLong(lotMap.get(lotKey(row)));
                for (DynamicObject snRow : row.getDynamicObjectCollection("snentity")) {
                    String sn = snRow.getString("serialnumber");
                    if (!StringUtils.isNull(sn) && !snMainMap.containsKey(sn)) {
                        snMainMap.put(sn, findOrCreate(SN_MAIN_FILE, sn, false,
                            DynamicObjectUtils.getPkValue(row, "materialid"), lotId));
                    }
                }
            }
        }
        return snMainMap;
    }

    /** Sets {@code snmainfile} of each serial-number row whose number {@code snMainMap} holds. */
    public static void setDeliveryBillSnMainFile(List<DynamicObject> records, Map<Object, Object> snMainMap) {
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("deliverydetail")) {
                for (DynamicObject snRow : row.getDynamicObjectCollection("snentity")) {
                    Object snMainId = snMainMap.get(snRow.getString("serialnumber"));
                    if (snMainId != null) {
                        DynamicObjectUtils.setDynamicObjectLPkValue(snRow, "snmainfile", Convert.toLong(snMainId));
                    }
                }
            }
        }
    }

    /** The key the sign plug-in builds as well: the row's lot number, "_", the row's key. */
    private static String lotKey(DynamicObject row) {
        return StringUtils.join("_", new Object[]{row.getString("lotnumber"), DynamicObjectUtils.getPkValue(row)});
    }

    /**
     * The key of the stored bill of this number (and material, when {@code perMaterial}), or of a
     * new one saved with the number, the material and the lot (references left empty for 0).
     */
    private static long findOrCreate(String entity, String number, boolean perMaterial, long materialId, long lotId) {
        QFilter filter = new QFilter("number", "=", number);
        if (perMaterial) {
            filter.and("material_id", "=", materialId);
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filter.toArray());
        if (found.length > 0) {
            return DynamicObjectUtils.getPkValue(found[0]);
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("number", number);
        DynamicObjectUtils.setDynamicObjectLPkValue(bill, "material", materialId);
        if (lotId != 0L) {
            DynamicObjectUtils.setDynamicObjectLPkValue(bill, "lot", lotId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return DynamicObjectUtils.getPkValue(bill);
    }
}
