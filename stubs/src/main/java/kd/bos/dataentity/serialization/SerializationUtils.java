// Stand-in of the platform's SerializationUtils: JSON through fastjson; a DynamicObject is written as an
// object keyed by its property names (entries as lists of such objects, base data as their ids).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o));
    }

    private static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) o;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                map.put(p.getName(), p instanceof BasedataProp ? obj.get(p.getName() + "_id") : plain(obj.get(p.getName())));
            }
            return map;
        }
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                list.add(plain(item));
            }
            return list;
        }
        return o;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
