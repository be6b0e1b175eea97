// Stand-in for the host platform's service dispatch: calls the named method of a registered service object.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import stubs.gai.GaiPromptService;
import stubs.gai.GaiRagService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ai/gai/GaiRagService", new GaiRagService());
        SERVICES.put("ai/gai/GaiPromptService", new GaiPromptService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    try {
                        return method.invoke(service, params);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName + "#" + methodName);
    }
}
