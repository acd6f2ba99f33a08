// Stand-in of the platform's SingleORM: runs SQL on the one database; each result row is a DynamicObject
// whose properties are the result's columns (lower-case labels, in order).
package kd.bos.orm.query.dataentity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.host.Store;

public class SingleORM {
    public static DynamicObjectCollection query(DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = Store.get().select(sql, params);
        DynamicObjectType type = new DynamicObjectType("SingleORM");
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> col : row.entrySet()) {
                if (type.getProperty(col.getKey()) == null) {
                    type.registerProperty(new DynamicProperty(col.getKey(), Object.class, null));
                }
                obj.set(col.getKey(), col.getValue());
            }
            result.add(obj);
        }
        return result;
    }
}
