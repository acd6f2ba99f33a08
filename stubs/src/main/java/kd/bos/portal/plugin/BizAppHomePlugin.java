// Stand-in of the platform's BizAppHomePlugin: the home page of an app, whose menu comes from the
// app's menu records (entity bos_devportal_appmenu).
package kd.bos.portal.plugin;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppHomePlugin {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The app's menu: one map per item, with id, parentId and name. */
    public JSONArray getMenuArray() {
        JSONArray menu = new JSONArray();
        for (DynamicObject item : QueryServiceHelper.query("bos_devportal_appmenu", "menuid,parentid,name",
                new QFilter("appid", "=", appId).toArray(), "menuseq")) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.getString("menuid"));
            map.put("parentId", item.getString("parentid"));
            map.put("name", item.getString("name"));
            menu.add(map);
        }
        return menu;
    }
}
