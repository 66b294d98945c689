/*
 * Host platform stand-in (kd.bos): the ORM's store, one map of bills per entity name, in memory.
 * Saving gives a 0 key (bill and entry rows) a new id, numbers entry rows without a seq 1..n and keeps
 * a deep copy; reading hands out copies, in which the references to one record are one shared object.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static Map<String, Map<String, DynamicObject>> bills = new LinkedHashMap<>();

    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        bills.computeIfAbsent(bill.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
            .put(QFilter.normalize(bill.getPkValue()), copy(bill, null));
    }

    public static synchronized void delete(String entity, Object pk) {
        bills.getOrDefault(entity, Map.of()).remove(QFilter.normalize(pk));
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject bill = bills.getOrDefault(entity, Map.of()).get(QFilter.normalize(pk));
        return bill == null ? null : copy(bill, null);
    }

    /** Copies of the stored bills of the entity that match the filters. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : bills.getOrDefault(entity, Map.of()).values()) {
            if (QFilter.matchesAll(filters, bill, null, null)) {
                result.add(copy(bill, null));
            }
        }
        return result;
    }

    /** The names of the entities that hold bills. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(bills.keySet());
    }

    /** A copy of the whole store, for {@link #restore(Object)}. */
    public static synchronized Object snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new LinkedHashMap<>();
        bills.forEach((entity, map) -> copy.put(entity, new LinkedHashMap<>(map)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        bills = (Map<String, Map<String, DynamicObject>>) snapshot;
    }

    /** Empties the store and the database. */
    public static synchronized void reset() {
        bills = new LinkedHashMap<>();
        DB.reset();
    }

    public static DynamicObject copy(DynamicObject source, Object parent) {
        return copy(source, parent, new HashMap<>());
    }

    private static DynamicObject copy(DynamicObject source, Object parent, Map<String, DynamicObject> refs) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        copy.setParent(parent);
        copy.getDataEntityState().setFromDatabase(true);
        source.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, copy, refs)));
            } else if (value instanceof DynamicObject) {
                copy.set(name, reference((DynamicObject) value, refs));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }

    /** The copy of a reference; one object for every reference to the same record with a key. */
    private static DynamicObject reference(DynamicObject ref, Map<String, DynamicObject> refs) {
        String pk = QFilter.normalize(ref.getPkValue());
        if ("0".equals(pk)) {
            return copy(ref, null, refs);
        }
        String key = ref.getDynamicObjectType().getName() + ":" + pk;
        DynamicObject shared = refs.get(key);
        if (shared == null) {
            shared = copy(ref, null, refs);
            refs.put(key, shared);
        }
        return shared;
    }

    private static void assignIds(DynamicObject obj) {
        if ("0".equals(QFilter.normalize(obj.getPkValue()))) {
            obj.set("id", DB.genGlobalLongIds(1)[0]);
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).getInt("seq") == 0) {
                        rows.get(i).set("seq", i + 1);
                    }
                    assignIds(rows.get(i));
                }
            }
        }
    }
}
