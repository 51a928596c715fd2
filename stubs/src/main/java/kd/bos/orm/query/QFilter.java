/*
 * Stand-in for the host platform (kd.bos): a filter of the store's objects: "=" and "in", on a field
 * of the bill ("x"; a reference compares its id), of a reference ("x.y") or of an entry row ("entry.x").
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final List<String[]> conditions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        and(field, cp, value);
    }

    public QFilter and(String field, String cp, Object value) {
        conditions.add(new String[]{field, cp.trim().toLowerCase()});
        values.add(value);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * @return the entry named by a field of the filter ("entry.x" where the bill holds rows under entry), or null
     */
    public String getEntryKey(DynamicObject bill) {
        for (String[] condition : conditions) {
            String entryKey = entryKey(bill, condition[0]);
            if (entryKey != null) {
                return entryKey;
            }
        }
        return null;
    }

    public boolean matches(DynamicObject bill, DynamicObject row) {
        for (int i = 0; i < conditions.size(); i++) {
            Object actual = value(bill, row, conditions.get(i)[0]);
            Object expected = values.get(i);
            Collection<?> candidates = "in".equals(conditions.get(i)[1])
                    ? (expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected))
                    : Arrays.asList(expected);
            if (candidates.stream().noneMatch(candidate -> same(actual, candidate))) {
                return false;
            }
        }
        return true;
    }

    private static String entryKey(DynamicObject bill, String field) {
        int dot = field.indexOf('.');
        return dot > 0 && bill.get(field.substring(0, dot)) instanceof DynamicObjectCollection ? field.substring(0, dot) : null;
    }

    /**
     * @return the value of the field on the bill, or on the row for an entry field; a reference gives its id
     */
    public static Object value(DynamicObject bill, DynamicObject row, String field) {
        Object current = bill;
        for (String part : field.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            Object next = ((DynamicObject) current).get(part);
            current = next instanceof DynamicObjectCollection ? row : next;
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return actual.toString().equals(expected.toString());
    }
}
