// Stand-in of the platform's BaseDataServiceHelper: base data an org may use are those it created.
package kd.bos.servicehelper.basedata;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Store.get().requireEntity(entity).getProperty("createorg") == null) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
