// Stand-in of the platform's BaseDataServiceHelper: base data an org may use are those it created (or, for
// business info of a material, those of its use org); unit conversions from bd_measureunitconv.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Store.get().requireEntity(entity).getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        if (Store.get().requireEntity(entity).getProperty("useorg") != null) {
            return new QFilter("useorg", "=", orgId);
        }
        return new QFilter("id", "is not null", null);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter, getBaseDataFilter(entity, orgId)});
    }

    /** The conversion of a material's unit to another: the material's own, else one for any material; null if none. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (Long material : new Long[]{materialId, 0L}) {
            QFilter fs = new QFilter("material", "=", material).and("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
            DynamicObject conv = BusinessDataServiceHelper.loadSingle("bd_measureunitconv", null, fs.toArray());
            if (conv != null) {
                return conv;
            }
        }
        return null;
    }
}
