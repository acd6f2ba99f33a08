// Stand-in of the platform's DeleteServiceHelper: deletes records with their entries.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Query.load(entity, filters)) {
            ids.add(obj.getPkValue());
        }
        Store.get().deleteRows(Store.get().requireEntity(entity), ids);
        return ids.size();
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        Store.get().deleteRows(Store.get().requireEntity(type.getName()), new ArrayList<>(Arrays.asList(pks)));
    }
}
