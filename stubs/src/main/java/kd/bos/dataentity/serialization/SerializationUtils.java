/* Stand-in for the host platform (kd.bos): serialization through fastjson. */
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DataEntityJson;
import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String serializeToBase64(Object obj) {
        Object json = obj;
        if (obj instanceof DynamicObject[]) {
            JSONArray array = new JSONArray();
            for (DynamicObject dynObj : (DynamicObject[]) obj) {
                array.add(DataEntityJson.toJson(dynObj));
            }
            json = array;
        }
        return Base64.getEncoder().encodeToString(JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }
}
