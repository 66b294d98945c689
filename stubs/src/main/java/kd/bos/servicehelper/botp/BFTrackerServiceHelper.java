/*
 * Host platform stand-in (kd.bos): links between bills, read from the source fields (srcbillentity,
 * srcbillid) of stored bills' entry rows.
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    /** Whether any stored bill has a row whose source is this bill. */
    public static boolean isPush(String entityName, Long billId) {
        for (String entity : DataStore.entities()) {
            for (DynamicObject bill : DataStore.query(entity, null)) {
                for (DynamicObject row : rows(bill)) {
                    if (entityName.equals(QFilter.normalize(row.get("srcbillentity")))
                        && billId.longValue() == row.getLong("srcbillid")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The sources of the stored bills: source entity name to source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (Long billId : billIds) {
            DynamicObject bill = DataStore.get(entityName, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : rows(bill)) {
                if (row.get("srcbillentity") != null && row.getLong("srcbillid") != 0L) {
                    sources.computeIfAbsent(QFilter.normalize(row.get("srcbillentity")), k -> new HashSet<>())
                        .add(row.getLong("srcbillid"));
                }
            }
        }
        return sources;
    }

    private static HashSet<DynamicObject> rows(DynamicObject bill) {
        HashSet<DynamicObject> rows = new HashSet<>();
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) value);
            }
        }
        return rows;
    }
}
