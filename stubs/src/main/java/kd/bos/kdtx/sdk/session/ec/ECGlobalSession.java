// Stand-in of the platform's ECGlobalSession: a session of services to run with a transaction; the services
// registered while a transaction is open are called by name (DispatchServiceHelper) with their CommonParam when
// it ends (none when it rolled back), those registered outside one at once.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECGlobalSession {
    private static final List<Object[]> PENDING = new ArrayList<>();

    public static void begin(String name, DBRoute route, Propagation propagation) {
    }

    public static void register(String cloud, String app, String service, CommonParam param, String method) {
        if (TX.inTX()) {
            PENDING.add(new Object[] {cloud, app, service, method, param});
        } else {
            DispatchServiceHelper.invokeBizService(cloud, app, service, method, param);
        }
    }

    /** Called by TX when the outermost transaction ends: runs the registered services. */
    public static void transactionEnded() {
        List<Object[]> services = new ArrayList<>(PENDING);
        PENDING.clear();
        for (Object[] s : services) {
            DispatchServiceHelper.invokeBizService((String) s[0], (String) s[1], (String) s[2], (String) s[3], s[4]);
        }
    }

    public static void setBusinessType(String type) {
    }

    public static void setBusinessInfo(List<String> info) {
    }

    public static void setAsync(boolean async) {
    }
}
