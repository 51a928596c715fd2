/*
 * Stand-in for the host platform (kd.bos): the store that stands in for the database and its ORM,
 * a map entity -> id -> object holding deep copies.
 */
package kd.bos.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DataEntityJson;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public class DataStore {
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    /**
     * @return copies of the stored objects of the entity, in the order they were stored
     */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            list.add(loaded(obj));
        }
        return list;
    }

    /**
     * @return copies of the stored objects with these ids, each once in the order of its first id; missing ids are skipped
     */
    public static synchronized List<DynamicObject> load(String entity, Object[] ids) {
        List<DynamicObject> list = new ArrayList<>(ids.length);
        Set<Long> seen = new HashSet<>();
        for (Object id : ids) {
            Long key = id == null ? null : Long.valueOf(id.toString());
            DynamicObject obj = key == null || !seen.add(key) ? null : table(entity).get(key);
            if (obj != null) {
                list.add(loaded(obj));
            }
        }
        return list;
    }

    /**
     * Gives an id to the objects and entry rows without one, checks the unique indexes and stores copies.
     */
    public static synchronized void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
        }
        for (DynamicObject obj : objs) {
            String entity = obj.getDynamicObjectType().getName();
            for (Map.Entry<String, String> index : EntityMetadataCache.getUniqueIndexes(entity).entrySet()) {
                Object value = obj.get(index.getValue());
                for (DynamicObject other : table(entity).values()) {
                    if (value != null && !Objects.equals(other.getPkValue(), obj.getPkValue())
                            && value.toString().equals(String.valueOf(other.get(index.getValue())))) {
                        String msg = "Duplicate key value violates unique index " + index.getKey();
                        throw new RuntimeException(msg, new SQLException(msg));
                    }
                }
            }
        }
        for (DynamicObject obj : objs) {
            tables.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                    .put((Long) obj.getPkValue(), DataEntityJson.copy(obj));
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(Long.valueOf(id.toString())) != null;
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
            copy.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.getOrDefault(entity, new LinkedHashMap<>());
    }

    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject obj = DataEntityJson.copy(stored);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /**
     * Gives an id from the sequence to the object and its entry rows without one.
     */
    public static void assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0) {
            obj.set("id", nextId());
        } else {
            SEQUENCE.accumulateAndGet(id, Math::max);
        }
        for (String name : obj.propertyNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }
}
