/*
 * Stand-in for the host platform (kd.bos): turns data objects into JSON objects and back (arrays are
 * entry rows, nested objects are references); the store keeps deep copies made this way.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class DataEntityJson {

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : obj.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toJson((DynamicObject) value);
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }

    public static DynamicObject fromJson(String typeName, Map<String, Object> json) {
        return fromJson(typeName, json, new HashMap<>());
    }

    /**
     * References with the same key and id within one object are one instance, as base data read from a cache.
     */
    private static DynamicObject fromJson(String typeName, Map<String, Object> json, Map<String, DynamicObject> refs) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(typeName));
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    rows.add(fromJson(key, (JSONObject) row, refs));
                }
                continue;
            }
            if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                String refKey = key + "/" + ref.get("id");
                value = ref.get("id") != null && refs.containsKey(refKey) ? refs.get(refKey) : fromJson(key, ref, refs);
                refs.put(refKey, (DynamicObject) value);
            }
            obj.set(key, value);
        }
        return obj;
    }

    /**
     * A deep copy of the object, with its rows and references.
     */
    public static DynamicObject copy(DynamicObject obj) {
        return fromJson(obj.getDynamicObjectType().getName(), toJson(obj));
    }
}
