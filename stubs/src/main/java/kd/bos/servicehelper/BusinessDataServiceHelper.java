// Stand-in of the platform's BusinessDataServiceHelper: loads whole records (entries included).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().requireEntity(entity));
    }

    /**
     * The field list is ignored here, so whole records come back; on the platform only the listed
     * fields are loaded.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Query.load(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The records the filters match, in the order given ("number asc", ...). */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : Store.get().load(Store.get().requireEntity(entity), ids)) {
            byId.put(obj.getPkValue(), obj);
        }
        return ids.stream().map(byId::get).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.get().load(Store.get().requireEntity(type.getName()), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> found = Store.get().load(Store.get().requireEntity(entity), Arrays.asList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Query.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * This and the other loadSingleFromCache and loadFromCache overloads below read no cache; each
     * call loads from the store again, where the platform serves records from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Query.load(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }
}
