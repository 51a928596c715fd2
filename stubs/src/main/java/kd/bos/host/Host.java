/*
 * Stand-in for the host platform (kd.bos): the start. Loads a data file into the store, runs one
 * operation, prints its result and writes the store back to the data file.
 *
 * Host <data.json> <entity> <operation> <ids> [name=value ...]
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityJson;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Host {

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: Host <data.json> <entity> <operation> <ids> [name=value ...]");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        load(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));

        List<Object> ids = new ArrayList<>();
        for (String id : args[3].split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], ids.toArray(), option);
        System.out.println(format(result));
        Files.write(file, dump().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts the records of a data file (entity key -> array of records) into the store.
     */
    public static void load(String json) {
        DataStore.clear();
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                objs.add(DataEntityJson.fromJson(entity, records.getJSONObject(i)));
            }
            DataStore.save(objs.toArray(new DynamicObject[objs.size()]));
        }
    }

    /**
     * @return the store as a data file
     */
    public static String dump() {
        JSONObject data = new JSONObject(true);
        for (String entity : DataStore.entities()) {
            JSONArray records = new JSONArray();
            for (DynamicObject obj : DataStore.all(entity)) {
                records.add(DataEntityJson.toJson(obj));
            }
            data.put(entity, records);
        }
        return JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat);
    }

    /**
     * @return the success ids, then one line per message: level, primary key, text
     */
    public static String format(OperationResult result) {
        StringBuilder out = new StringBuilder("success: ").append(result.getSuccessPkIds());
        for (OperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.append('\n').append(info.getLevel()).append(' ').append(info.getPkValue()).append(' ').append(info.getMessage());
        }
        return out.toString();
    }
}
