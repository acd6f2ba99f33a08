// Stand-in of the platform's BaseDataService: the base-data control filter, as BaseDataServiceHelper gives it.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataService {
    public QFilter getBaseDataFilter(String entity, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }
}
