/*
 * Host platform stand-in (kd.bos): a query condition; conditions joined by and. Knows "=" and "in", on
 * header fields, on fields of references ("customer.id") and on entry fields ("entry.field": true
 * when a row matches).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equalsIgnoreCase(cp)) {
            throw new UnsupportedOperationException("QFilter " + cp);
        }
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the bill matches. Conditions on fields of entry {@code entryKey} are tested on
     * {@code row} alone when a row is given.
     */
    public boolean matches(DynamicObject bill, String entryKey, DynamicObject row) {
        for (Object[] condition : conditions) {
            String property = (String) condition[0];
            List<Object> values = row != null && property.startsWith(entryKey + ".")
                ? values(row, property.substring(entryKey.length() + 1)) : values(bill, property);
            if (values.stream().noneMatch(value -> accepts(condition, value))) {
                return false;
            }
        }
        return true;
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject bill, String entryKey, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(bill, entryKey, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values the path reads, one per entry row where it goes through an entry. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> values = new ArrayList<>();
        int dot = path.indexOf('.');
        Object value = obj.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                values.addAll(values(row, path.substring(dot + 1)));
            }
        } else if (value instanceof DynamicObject) {
            values.addAll(values((DynamicObject) value, path.substring(dot + 1)));
        }
        return values;
    }

    /** A value as text, numbers without trailing zeros, references by their key. */
    public static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    private static boolean accepts(Object[] condition, Object value) {
        String text = normalize(value);
        if ("=".equals(condition[1])) {
            return text.equals(normalize(condition[2]));
        }
        Object expected = condition[2];
        Collection<?> options = expected instanceof Collection ? (Collection<?>) expected
            : expected instanceof Object[] ? List.of((Object[]) expected) : List.of(expected);
        return options.stream().anyMatch(option -> text.equals(normalize(option)));
    }
}
