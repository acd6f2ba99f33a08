// Stand-in of the platform's MetadataDao: reads a form's or entity's runtime metadata. Here both come from
// the one metadata file of the number (metadata/<number>.json), and its id is the number.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Store.metadataJson(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = Store.metadataJson(id);
        if (json == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(json) : new EntityMetadata(json);
    }
}
