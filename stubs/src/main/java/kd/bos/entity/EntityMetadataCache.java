// Stand-in of the platform's EntityMetadataCache: entity types from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().requireEntity(entity);
    }

    /**
     * The operations of an entity (its metadata's "operations"): {key, type (the key where none is given),
     * name: {language: text} (the key where none is given)}.
     */
    public static List<Map<String, Object>> getDataEntityOperate(String entity) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONArray operations = getDataEntityType(entity).getSource().getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            JSONObject o = operations.getJSONObject(i);
            Map<String, Object> op = new HashMap<>();
            op.put("key", o.getString("key"));
            op.put("type", o.getString("type") == null ? o.getString("key") : o.getString("type"));
            op.put("name", Collections.singletonMap(CultureInfoUtils.getDefaultLCId(),
                o.getString("name") == null ? o.getString("key") : o.getString("name")));
            ops.add(op);
        }
        return ops;
    }
}
