// Stand-in of the platform's EntityMetadata: an entity's design metadata (its metadata file).
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityMetadata {
    private final JSONObject source;

    public EntityMetadata(JSONObject source) {
        this.source = source;
    }

    public String getKey() {
        return source.getString("number");
    }

    public JSONObject getSource() {
        return source;
    }
}
