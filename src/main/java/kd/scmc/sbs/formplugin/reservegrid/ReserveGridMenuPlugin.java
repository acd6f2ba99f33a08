/*
 * Filters the portal menu built by the base home plugin. When the cache holds no reserve scheme
 * record with data status "1", it drops the menu entry with the fixed id and every entry whose
 * parentId is that id. Otherwise the menu is returned unchanged.
 */
package kd.scmc.sbs.formplugin.reservegrid;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReserveGridMenuPlugin extends BizAppHomePlugin {

	private static final String oldReserveId = "1320983518939017216";

	public void treeMenuClick(TreeNodeEvent evt) {

	}

	public void click(EventObject evt) {

	}

	@Override
	public JSONArray getMenuArray() {
		JSONArray menuArray = super.getMenuArray();
		Iterator<Object> it = menuArray.iterator();
		// 如果有旧的预留方案，则不移除
		DynamicObject oldReserveScheme = BusinessDataServiceHelper.loadSingleFromCache("sbs_reserve_st", "id",
				new QFilter("datastatus", "=", "1").toArray());
		// One cached match is enough to keep the menu exactly as the base class built it.
		if (oldReserveScheme != null) {
			return menuArray;
		}

		while (it.hasNext()) {
			Map<String, Object> next = (Map<String, Object>) it.next();
			// Entries are removed through the iterator so the array can shrink during the loop.
			// Only entries whose id or parentId equals the constant are matched.
			if (oldReserveId.equals(next.get("id"))) {
				// 一级菜单
				it.remove();
			} else if (oldReserveId.equals(next.get("parentId"))) {
				// 二级菜单
				it.remove();
			}
		}

		return menuArray;
	}
}
