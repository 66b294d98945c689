/*
 * Host platform stand-in (kd.bos): flat queries on the in-memory store. A row per bill, or a row per
 * entry row when a field of an entry is selected; each row holds the selected names, references by key.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        for (DynamicObject bill : DataStore.query(entityName, filters)) {
            String entryKey = fields.stream().map(field -> field.split("\\.")[0])
                .filter(key -> bill.get(key) instanceof DynamicObjectCollection).findFirst().orElse(null);
            if (entryKey == null) {
                result.add(row(type, fields, bill, null, null));
                continue;
            }
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(entryKey)) {
                if (QFilter.matchesAll(filters, bill, entryKey, entryRow)) {
                    result.add(row(type, fields, bill, entryKey, entryRow));
                }
            }
        }
        return result;
    }

    private static DynamicObject row(DynamicObjectType type, List<String> fields, DynamicObject bill,
        String entryKey, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(type);
        for (String field : fields) {
            List<Object> values = entryRow != null && field.startsWith(entryKey + ".")
                ? QFilter.values(entryRow, field.substring(entryKey.length() + 1)) : QFilter.values(bill, field);
            row.set(field, values.isEmpty() ? null : values.get(0));
        }
        return row;
    }
}
