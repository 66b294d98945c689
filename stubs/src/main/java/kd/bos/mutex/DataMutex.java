/*
 * Host platform stand-in (kd.bos): in-memory locks on bills, keyed by entity, bill id and operation.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataMutex implements Closeable {

    private static final Set<String> HELD = new HashSet<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /**
     * Takes each lock; a strict lock already held before this call answers false. A key named twice
     * in one call is one lock.
     */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> mutexData) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (HELD) {
            Set<String> before = new HashSet<>(HELD);
            for (Map<String, Object> data : mutexData) {
                String key = key(data);
                boolean free = !before.contains(key) || !Boolean.TRUE.equals(data.get("isStrict"));
                HELD.add(key);
                result.merge(String.valueOf(data.get("dataObjId")), free, Boolean::logicalAnd);
            }
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> mutexData) {
        synchronized (HELD) {
            mutexData.forEach(data -> HELD.remove(key(data)));
        }
    }

    private static String key(Map<String, Object> data) {
        return data.get("entityKey") + "/" + data.get("dataObjId") + "/" + data.get("operationKey");
    }

    @Override
    public void close() throws IOException {
    }
}
