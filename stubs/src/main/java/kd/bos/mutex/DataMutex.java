// Stand-in for the host platform's network lock: an in-process lock table keyed by entityKey and dataObjId.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataMutex {
    private static final Map<String, DataMutex> HOLDERS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        synchronized (HOLDERS) {
            for (Map<String, Object> request : requests) {
                result.put(request.get("dataObjId") + "", HOLDERS.putIfAbsent(key(request), this) == null);
            }
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        synchronized (HOLDERS) {
            for (Map<String, Object> request : requests) {
                result.put(request.get("dataObjId") + "", HOLDERS.remove(key(request), this));
            }
        }
        return result;
    }

    private static String key(Map<String, Object> request) {
        return request.get("entityKey") + "#" + request.get("dataObjId");
    }
}
