// Stand-in of the platform's web DispatchServiceHelper: calls a platform (BOS) service by name, routed by
// app; the services are listed like the apps' ones, as "bos/bos/<Service>" in kdservices.properties.
package kd.bos.web;

public class DispatchServiceHelper {
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("bos", "bos", serviceName, methodName, params);
    }
}
