// Stand-in of the platform's FormMetadata: a form's design metadata. Its entity is the one of the same
// number; once bound, its items are a grid per entry with a column per entry field.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class FormMetadata {
    private final JSONObject source;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(JSONObject source) {
        this.source = source;
    }

    public String getEntityId() {
        return source.getString("number");
    }

    public void bindEntityMetadata(EntityMetadata entity) {
        items.clear();
        JSONArray entries = entity.getSource().getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryAp grid = new EntryAp();
            grid.setId(e.getString("key"));
            grid.setKey(e.getString("key"));
            JSONArray fields = e.getJSONArray("fields");
            for (int j = 0; fields != null && j < fields.size(); j++) {
                JSONObject f = fields.getJSONObject(j);
                EntryFieldAp column = new EntryFieldAp();
                column.setId(f.getString("key"));
                column.setKey(f.getString("key"));
                column.setName(new LocaleString(f.getString("name") == null ? f.getString("key") : f.getString("name")));
                grid.getItems().add(column);
            }
            items.add(grid);
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
