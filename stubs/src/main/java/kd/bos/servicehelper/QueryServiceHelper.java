/* Stand-in for the host platform (kd.bos): queries of the store, one flat row per bill, or per entry row for an entry field of a filter. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        String[] fields = selectFields.split(",");
        for (DynamicObject bill : DataStore.all(entity)) {
            for (DynamicObject row : matchingRows(bill, filters)) {
                DynamicObject flat = rows.addNew();
                for (String field : fields) {
                    flat.set(field.trim(), QFilter.value(bill, row, field.trim()));
                }
            }
        }
        return rows;
    }

    /**
     * @return the stored bills that match every filter, on the bill or on any of its entry rows
     */
    static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            if (!matchingRows(bill, filters).isEmpty()) {
                bills.add(bill);
            }
        }
        return bills;
    }

    /**
     * @return the bill's entry rows that match every filter when a filter names an entry field, else
     * one null (the bill itself) when the bill matches; empty when nothing matches
     */
    private static List<DynamicObject> matchingRows(DynamicObject bill, QFilter[] filters) {
        String entryKey = null;
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            entryKey = entryKey == null ? filter.getEntryKey(bill) : entryKey;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : entryKey == null ? singleton(null) : bill.getDynamicObjectCollection(entryKey)) {
            if (matches(bill, row, filters)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean matches(DynamicObject bill, DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.matches(bill, row)) {
                return false;
            }
        }
        return true;
    }

    private static List<DynamicObject> singleton(DynamicObject row) {
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(row);
        return list;
    }
}
