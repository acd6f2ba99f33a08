/*
 * Drives a field-tree picker dialog. The tree arrives as JSON in the form's custom parameters, is
 * deserialized into TreeNode objects and shown in the tree control, and the chosen nodes go back
 * to the parent as a JSON array of id and text. SelectParams decides between checking several
 * nodes and taking the one focused node. The JSON is parsed again on every bind, confirm and
 * search. Search state sits in the page cache under keys prefixed with the page id, so repeated
 * Enter presses step through the matches.
 */
package kd.scmc.sbs.formlugin.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;

import org.apache.commons.lang3.StringUtils;

public class ColsTreeSelect extends AbstractFormPlugin
		implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener{

	private static final String CACHE_selected_node_ids = "selectedNodeIds";// 单选选中节点ID

	// button
	private static final String BT_cancel = "cancel";
	private static final String BT_ok = "ok";
	// control
	private static final String C_tree = "tree";
	private static final String C_search = "search";
	// action parameter
	private static final String AP_filter = "filterap";

	private SelectParams params;

	/**
	 * Builds SelectParams from the custom parameters on first use, then returns the same instance
	 * on every later call.
	 */
	private SelectParams getParams() {
		if (params == null) {
			this.params = new SelectParams();
			params.fillByFormShowParameter(this.getView().getFormShowParameter().getCustomParams());
		}
		return params;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 绑定字段树
		this.bindTree();
	}

	private void bindTree() {
		TreeNode rootNode = this.parseTree();
		TreeView tree = this.getView().getControl(C_tree);
		tree.addNode(rootNode);
		// 是否多选
		boolean isMulti = this.getParams().isMulti();
		tree.setMulti(isMulti);
		// 多选时隐藏过滤面板
		this.getView().setEnable(!isMulti, new String[] { AP_filter });
		this.getView().setVisible(!isMulti, new String[] { AP_filter });
	}

	private static String getMsgColsTreeSelectNotObj() {
		return ResManager.loadKDString("没有指定实体对象。", "ColsTreeSelect_0", "scmc-sbs-form");
	}

	private static String getMsgColsTreeSelectFieldFail() {
		return ResManager.loadKDString("字段树解析失败。", "ColsTreeSelect_1", "scmc-sbs-form");
	}

	/**
	 * When no tree JSON is passed, or it fails to deserialize, returns a placeholder root with id
	 * "0" that carries a message. A parse failure is logged together with the raw JSON and then
	 * swallowed, so callers always get a node back.
	 */
	private TreeNode parseTree() {
		String treeStr = this.getParams().getJsonTree();
		if (StringUtils.isBlank(treeStr)) {
			return new TreeNode("", "0", getMsgColsTreeSelectNotObj());
		}

		TreeNode rootNode = null;
		try {
			rootNode = SerializationUtils.fromJsonString(treeStr, TreeNode.class);
		} catch (Exception e) {
			rootNode = new TreeNode("", "0", getMsgColsTreeSelectFieldFail());
			Log log = LogFactory.getLog(ColsTreeSelect.class);
			log.error(String.format("字段树解析失败:jsonTree[%s]", treeStr), e);
		}
		return rootNode;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		switch(key) {
		case BT_ok:
			this.clickOK(evt);
			break;
		case BT_cancel:
			this.clickCancel(evt);
			break;
		default:
			break;
		}
	}

	private void clickCancel(EventObject evt) {
		this.getView().close();
	}

	/**
	 * Sends the selection as a JSON string before closing; an empty selection still returns "[]".
	 */
	private void clickOK(EventObject evt) {
		List<String> ids = this.getSelectedNodeId();
		JSONArray returnInfo = this.getReturnInfo(ids);
		this.getView().returnDataToParent(returnInfo.toJSONString());
		this.getView().close();
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// Only single-select records the clicked node. A blank id is stored as an empty string, so
		// the cache entry exists after any click.
		if (this.getParams().isMulti()) {
			return;
		}
		String currNodeId = (String) e.getNodeId();
		if (StringUtils.isBlank(currNodeId)) {
			currNodeId = "";
		}

		this.getPageCache().put(CACHE_selected_node_ids, currNodeId);
	}

	/**
	 * Single-select wraps the focused node id in a one-element list.
	 */
	private List<String> getSelectedNodeId() {
		// 多选取勾选节点，单选取焦点节点
		TreeView tree = this.getControl(C_tree);
		TreeView.TreeState treeState = tree.getTreeState();
		if (this.getParams().isMulti()) {
			return treeState.getCheckedNodeIds();
		}
		List<String> ids = new ArrayList<>();
		String nodeId = treeState.getFocusNodeId();
		ids.add(nodeId);
		return ids;
	}

	/**
	 * Re-parses the tree and resolves each id to its node, skipping the placeholder id "0" and ids
	 * that are not found. For example, ids ["0", "a", "x"] where only "a" exists give
	 * [{"id":"a","text":<text of a>}].
	 */
	private JSONArray getReturnInfo(List<String> ids) {
		JSONArray infos = new JSONArray();
		if (ids == null) {
			return infos;
		}
		TreeNode tree = this.parseTree();
		TreeNode node = null;
		for (String id : ids) {
			if ("0".equals(id)) {
				continue;
			}
			node = tree.getTreeNode(id, 6);
			if (node == null) {
				continue;
			}
			JSONObject info = new JSONObject(2);
			info.put("id", node.getId());
			info.put("text", node.getText());

			infos.add(info);
		}
		return infos;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { BT_cancel, BT_ok });
		Search search = this.getControl(C_search);
		search.addEnterListener(this);
		// 节点点击监听
		TreeView tree = this.getControl(C_tree);
		tree.addTreeNodeClickListener(this);
		// 节点勾选监听
		tree.addTreeNodeCheckListener(this);
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {

	}
	private static String getMsgColsTreeSelectCompleteNoSel() {
		return ResManager.loadKDString("没有找到搜索项。", "ColsTreeSelect_2", "scmc-sbs-form");
	}
	private static String getMsgColsTreeSelectComplete() {
		return ResManager.loadKDString("已完成搜索", "ColsTreeSelect_3", "scmc-sbs-form");
	}
	
	/**
	 * Each Enter focuses the next match and advances an index kept in the page cache; after the
	 * last match it shows a completion tip and starts over.
	 */
	@Override
	public void search(SearchEnterEvent e) {
		String searchText = e.getText();
		TreeNode rootNode = this.parseTree();
		List<TreeNode> treeNodes = null;
		IPageCache pageCache = this.getPageCache();
		String pageId = this.getView().getPageId();
		// The page-id prefix keeps the search state of each open dialog apart.
		String searchNodesCacheKey = pageId + "_searchNodes";
		String matchNodesCacheKey = pageId + "_matchNodes";
		String oldSearchTextCacheKey = pageId + "_oldSearchText";
		String searchIndexCacheKey = pageId + "_searchIndex";
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		// The old text is read before the new one is written, so the comparison below sees the
		// previous search and not this one.
		pageCache.put(oldSearchTextCacheKey, searchText);
		String matchNodesCache = pageCache.get(matchNodesCacheKey);
		// 搜索文本变化或无缓存时重新匹配节点
		if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
			// Both caches get the fresh match list and the index restarts at 0. On the first
			// search the old text is null, so only a blank match cache leads here.
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 0x10);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
		}
		else {
			// For unchanged text the step list is reused, falling back to the match list when the
			// step list is blank.
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if (StringUtils.isBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			}
			else {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		}
		// With no match, it matches once more, resets the index to 0 and shows the not-found tip,
		// leaving focus as it was.
		if (treeNodes.isEmpty()) {
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 0x10);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
			this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
		}
		else {
			// 依次定位到下一个匹配节点
			TreeView treeView = this.getView().getControl(C_tree);
			if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
				int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
				// Trace with three matches: Enter presses focus matches 0, 1 and 2 while the
				// stored index becomes 1, 2 and 3. The fourth press finds 3 not below 3, shows the
				// completion tip and stores 0, so the fifth press focuses match 0 again.
				if (indexCache < treeNodes.size()) {
					treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
					treeView.showNode(treeNodes.get(indexCache).getParentid());
					treeView.focusNode(treeNodes.get(indexCache));
					++indexCache;
					pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
				}
				else {
					this.getView().showTipNotification(getMsgColsTreeSelectComplete());
					pageCache.put(searchIndexCacheKey, String.valueOf(0));
				}
			}
			else {
				// With no stored index, the first match is focused and 0 is stored, so the next
				// Enter lands on that first match again before stepping on.
				treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
				treeView.showNode(treeNodes.get(0).getParentid());
				treeView.focusNode(treeNodes.get(0));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			}
			// Writes the list back so the next Enter reuses it without matching again.
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
	}
}
