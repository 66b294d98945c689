/*
 * The start: plays the host's launcher. It reads a JSON input (entity name to a list of bills, nested
 * objects as references, arrays as entry rows, and under "tables" rows of the SQL schema's tables),
 * stores it, runs operations on the bills of one entity and prints, after each operation, its result,
 * the stored bills and the tables' rows.
 *
 * Arguments: input.json entity op[,op...] [name=value ...] [rows=entry:id,id]
 * Each name=value becomes an option variable of the operations; rows= runs them on those entry rows.
 */
package kd.occ.ocbsoc.runner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.constants.DBRouteConst;

public class OperationRunner {

    /**
     * Needs at least the input file, entity and operation list, and prints usage otherwise. The
     * input is loaded and stored once, then the operations run in the order given; a later
     * operation sees what earlier ones stored.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: input.json entity op[,op...] [name=value ...] [rows=entry:id,id]");
            return;
        }
        Map<String, List<Object>> ids = load(Files.readString(Path.of(args[0])));
        String entity = args[1];
        OperateOption option = OperateOption.create();
        String rows = null;
        // Arguments after the third are parsed once for all operations; a bare name such as
        // "ignoreValidation" becomes the variable ignoreValidation=true.
        for (String arg : Arrays.copyOfRange(args, 3, args.length)) {
            String[] pair = arg.split("=", 2);
            if ("rows".equals(pair[0])) {
                rows = pair[1];
            } else {
                option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "true");
            }
        }
        for (String op : args[2].split(",")) {
            // Without rows=, the operation gets the bill keys that load recorded, or an empty
            // array for an entity without bills. With rows=, the rows are read from the store
            // again for each operation.
            Object[] objs = rows == null ? ids.getOrDefault(entity, List.of()).toArray()
                : entryRows(entity, ids.getOrDefault(entity, List.of()), rows);
            print(op, entity, OperationServiceHelper.executeOperate(op, entity, objs, option));
        }
    }

    /** Stores the input's bills and table rows; returns the keys of each entity's bills. */
    public static Map<String, List<Object>> load(String json) {
        // Keeps the input's key order, so bills are saved in that order. Because "tables" is
        // skipped in the first loop, its rows are always inserted after every bill, wherever the
        // key stands.
        JSONObject input = JSON.parseObject(json, Feature.OrderedField);
        Map<String, List<Object>> ids = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            if ("tables".equals(entry.getKey())) {
                continue;
            }
            for (Object bill : (JSONArray) entry.getValue()) {
                DynamicObject obj = toDynamicObject(entry.getKey(), (JSONObject) bill);
                // Each bill is saved on its own, and its key is read only after the save, so a key
                // the save assigns is the one recorded.
                SaveServiceHelper.save(new DynamicObject[]{obj});
                ids.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(obj.getPkValue());
            }
        }
        JSONObject tables = input.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object row : tables.getJSONArray(table)) {
                    JSONObject values = (JSONObject) row;
                    // Builds one statement per row from that row's own keys, so rows of one table
                    // may name different columns. For example {"a":1,"b":2} in table t gives
                    // INSERT INTO t (a,b) VALUES (?,?) with the parameters 1 and 2.
                    String sql = "INSERT INTO " + table + " (" + String.join(",", values.keySet()) + ") VALUES ("
                        + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
                    DB.executeBatch(DBRouteConst.DRP, sql, List.<Object[]>of(values.values().toArray()));
                }
            }
        }
        return ids;
    }

    /** A bill, reference or entry row of the given type from its JSON form. */
    public static DynamicObject toDynamicObject(String type, JSONObject json) {
        // The type is named by the JSON key, so a nested object or entry row takes its field name
        // as type.
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                obj.set(field.getKey(), toDynamicObject(field.getKey(), (JSONObject) value));
            } else if (value instanceof JSONArray) {
                // Entry rows are appended to the collection the object already holds for that
                // field.
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) value) {
                    rows.add(toDynamicObject(field.getKey(), (JSONObject) row));
                }
            } else {
                // An Integer is widened to Long, so 5 is stored as 5L; any other value passes
                // unchanged.
                obj.set(field.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        }
        return obj;
    }

    /**
     * Splits a spec such as "itementry:11,12" into the entry field itementry and row keys 11 and
     * 12. Each bill is read back from the store, and its rows are kept in bill order; a bill no
     * longer stored adds nothing.
     */
    private static DynamicObject[] entryRows(String entity, List<Object> billIds, String rows) {
        String[] spec = rows.split(":");
        List<String> rowIds = Arrays.asList(spec[1].split(","));
        List<DynamicObject> selected = new ArrayList<>();
        for (Object billId : billIds) {
            DynamicObject bill = DataStore.get(entity, billId);
            for (DynamicObject row : bill == null ? List.<DynamicObject>of() : bill.getDynamicObjectCollection(spec[0])) {
                // Compares the string form of the key, so the text "11" matches a Long key 11.
                if (rowIds.contains(String.valueOf(row.getPkValue()))) {
                    selected.add(row);
                }
            }
        }
        return selected.toArray(new DynamicObject[0]);
    }

    /**
     * Prints the result line, then each error or validation message with its level and key. It
     * then prints every stored bill of every entity as JSON, and last the rows of every table in
     * the PUBLIC schema, by table name.
     */
    private static void print(String op, String entity, OperationResult result) {
        System.out.println("== " + op + " " + entity + ": success=" + result.isSuccess() + " keys="
            + result.getSuccessPkIds() + (result.getMessage() == null ? "" : " message=" + result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info.getLevel() + " [" + info.getPkValue() + "] " + info.getMessage());
        }
        for (String stored : DataStore.entities()) {
            for (DynamicObject bill : DataStore.query(stored, null)) {
                System.out.println("  " + stored + " " + JSON.toJSONString(toJson(bill)));
            }
        }
        DB.query(DBRouteConst.DRP, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"
            + " ORDER BY TABLE_NAME", new Object[0], tables -> {
            // All table names are gathered before any table is queried, so the nested queries run
            // only after this result set has been read to its end.
            List<String> names = new ArrayList<>();
            while (tables.next()) {
                names.add(tables.getString(1));
            }
            for (String table : names) {
                DB.query(DBRouteConst.DRP, "SELECT * FROM " + table, new Object[0], OperationRunner::printRows);
            }
            return null;
        });
    }

    /**
     * The label is the table name of the first column, and a table without rows prints nothing.
     * Decimal columns print plainly, so 12.5000 prints as 12.5.
     */
    private static Object printRows(ResultSet rs) throws Exception {
        String table = rs.getMetaData().getTableName(1);
        while (rs.next()) {
            StringBuilder line = new StringBuilder("  " + table);
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                Object value = rs.getObject(i);
                line.append(' ').append(rs.getMetaData().getColumnName(i)).append('=')
                    .append(value instanceof java.math.BigDecimal ? plain((java.math.BigDecimal) value).toPlainString() : value);
            }
            System.out.println(line);
        }
        return null;
    }

    /** The number without trailing zeros, never in exponent form. */
    private static java.math.BigDecimal plain(java.math.BigDecimal value) {
        java.math.BigDecimal stripped = value.stripTrailingZeros();
        // A stripped whole number can have a negative scale. For example 100.00 strips to 1E+2
        // with scale -2, and setScale(0) turns it back into 100; 0.50 becomes 0.5 and keeps scale
        // 1.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /**
     * Turns an object into nested maps in the order of its values: entry collections become lists
     * of maps and references become nested maps. Dates become "yyyy-MM-dd HH:mm:ss" text and
     * decimals pass through plain, so printed bills do not depend on scale.
     */
    private static Map<String, Object> toJson(DynamicObject obj) {
        Map<String, Object> json = new LinkedHashMap<>();
        obj.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                json.put(name, rows);
            } else if (value instanceof DynamicObject) {
                json.put(name, toJson((DynamicObject) value));
            } else if (value instanceof Date) {
                json.put(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
            } else {
                json.put(name, value instanceof java.math.BigDecimal ? plain((java.math.BigDecimal) value) : value);
            }
        });
        return json;
    }
}
