/*
 * Stand-in for the host platform (kd.bos): the entity metadata, read from metadata.json on the class
 * path (display names, unique indexes, operations with their plug-ins and validators).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final JSONObject METADATA = read();
    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String name) {
        return getBillEntityType(name);
    }

    public static BillEntityType getBillEntityType(String name) {
        return TYPES.computeIfAbsent(name, k -> new BillEntityType(k, strings(entity(k), "properties")));
    }

    /**
     * @return unique index name -> field
     */
    public static Map<String, String> getUniqueIndexes(String entity) {
        return strings(entity(entity), "uniqueIndexes");
    }

    /**
     * @return the operation's metadata (type, plugins, validators, field, value, entry), or null
     */
    public static JSONObject getOperation(String entity, String operationKey) {
        JSONObject operations = entity(entity).getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operationKey);
    }

    private static JSONObject entity(String name) {
        JSONObject entity = METADATA.getJSONObject(name);
        return entity == null ? new JSONObject() : entity;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, String> strings(JSONObject entity, String key) {
        JSONObject map = entity.getJSONObject(key);
        return map == null ? Collections.<String, String>emptyMap() : (Map) map;
    }

    /**
     * In this stub the entities come from the /metadata.json resource on the class path. The
     * platform instead loads the metadata designed for each entity.
     */
    private static JSONObject read() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return JSON.parseObject(scanner.useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
