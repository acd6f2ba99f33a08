// Stand-in of the platform's DispatchServiceHelper: calls a service of an app by name. The services are
// listed in "kdservices.properties" files on the class path, one a line: cloud/app/Service=class name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.host.Registry;

public class DispatchServiceHelper {
    public static final String REGISTRY = "kdservices.properties";

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Each call makes a new instance of the registered class in this process, with no dispatch
        // to another app's service as on the platform.
        Object service = Host.newInstance(serviceClass(cloudId + "/" + appId + "/" + serviceName));
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    continue;
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + args.length + " arguments in " + serviceName);
    }

    private static String serviceClass(String key) {
        List<String> found = Registry.values(REGISTRY, key);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("No service " + key + " in " + REGISTRY);
        }
        return found.get(0).trim();
    }
}
