// Stand-in of the platform's EntityMetadata: an entity's design metadata (its metadata file).
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityMetadata {
    private final MainEntity rootEntity;
    private final JSONObject source;

    public EntityMetadata(MainEntity rootEntity, JSONObject source) {
        this.rootEntity = rootEntity;
        this.source = source;
    }

    public MainEntity getRootEntity() {
        return rootEntity;
    }

    public JSONObject getSource() {
        return source;
    }
}
