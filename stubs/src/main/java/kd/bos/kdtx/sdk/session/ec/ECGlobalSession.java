// Stand-in of the platform's ECGlobalSession: a session of services to run with a transaction; here each
// registered service is called at once by name (DispatchServiceHelper) with its CommonParam.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECGlobalSession {
    public static void begin(String name, DBRoute route, Propagation propagation) {
    }

    public static void register(String cloud, String app, String service, CommonParam param, String method) {
        DispatchServiceHelper.invokeBizService(cloud, app, service, method, param);
    }

    public static void setBusinessType(String type) {
    }

    public static void setBusinessInfo(List<String> info) {
    }

    public static void setAsync(boolean async) {
    }
}
