// Stand-in for the host platform's coding rules: a running number per entity.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> NUMBERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        long n = NUMBERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber.toUpperCase(), n);
    }
}
