package kd.occ.ocbsoc.opplugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.host.Host;

/**
 * Test data in the store: a data file loaded as the start loads it, and stored records read and changed.
 */
public class TestStore {

    public static void load(String path) throws IOException {
        Host.load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static DynamicObject stored(String entity, long id) {
        return DataStore.load(entity, new Object[]{id}).get(0);
    }

    public static void change(String entity, long id, Consumer<DynamicObject> change) {
        DynamicObject obj = stored(entity, id);
        change.accept(obj);
        DataStore.save(new DynamicObject[]{obj});
    }
}
