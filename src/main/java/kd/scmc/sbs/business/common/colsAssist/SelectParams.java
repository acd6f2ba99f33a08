package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of the field-tree picker (form sbs_colstree_select): the field tree as the JSON of its root
 * TreeNode, and whether several fields may be picked. The opener puts toMap() into the custom parameters;
 * the picker reads them back with fillByFormShowParameter.
 */
public class SelectParams {

	private static final String KEY_JSON_TREE = "jsontree";
	private static final String KEY_MULTI = "multi";

	private String jsonTree;
	private boolean multi;

	public String getJsonTree() {
		return jsonTree;
	}

	public void setJsonTree(String jsonTree) {
		this.jsonTree = jsonTree;
	}

	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>(2);
		map.put(KEY_JSON_TREE, jsonTree);
		map.put(KEY_MULTI, multi);
		return map;
	}

	/** Reads the values toMap wrote; the multi flag may come back as a Boolean or as text. */
	public void fillByFormShowParameter(Map<String, Object> customParams) {
		Object tree = customParams.get(KEY_JSON_TREE);
		this.jsonTree = tree == null ? null : tree.toString();
		Object isMulti = customParams.get(KEY_MULTI);
		this.multi = isMulti != null && ("true".equalsIgnoreCase(isMulti.toString()) || "1".equals(isMulti.toString()));
	}
}
