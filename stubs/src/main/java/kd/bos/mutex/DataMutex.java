/* Stand-in for the host platform (kd.bos): data locks, kept in a lock table of the process. */
package kd.bos.mutex;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements AutoCloseable {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    /**
     * @return dataObjId -> whether the lock was obtained (false while another holder keeps it; an id
     * repeated in this call has the lock of its first entry)
     */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> mutexData) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        Set<String> granted = new HashSet<>();
        for (Map<String, Object> data : mutexData) {
            String key = lockKey(data);
            result.put(String.valueOf(data.get("dataObjId")), granted.contains(key) || LOCKS.add(key) && granted.add(key));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> mutexData) {
        for (Map<String, Object> data : mutexData) {
            LOCKS.remove(lockKey(data));
        }
    }

    private static String lockKey(Map<String, Object> data) {
        return data.get("entityKey") + "/" + data.get("dataObjId") + "/" + data.get("groupId");
    }

    @Override
    public void close() throws IOException {
    }
}
