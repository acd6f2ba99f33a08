// Stand-in of the platform's DispatchServiceHelper: calls a service by cloud/app/name through the services.properties registries on the class path.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.host.Host;

public class DispatchServiceHelper {
    /** Runs the method of that name and argument count on a new instance of the class registered as "cloud/app/service". */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Properties registry = new Properties();
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("services.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    registry.load(in);
                }
            }
            String className = registry.getProperty(key);
            if (className == null) {
                throw new IllegalArgumentException("No service " + key + " in services.properties");
            }
            Object service = Host.newInstance(className);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return (T) m.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("No method " + methodName + " of service " + key);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (java.io.IOException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
