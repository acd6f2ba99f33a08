/*
 * Runs a field-selection dialog over a tree whose nodes come from the caller as serialized JSON,
 * and returns the chosen node ids to the parent form. The caller's custom parameters set single or
 * multiple selection, ids that are already selected and ids that must never be returned. The
 * current choice lives in the page cache under "nodeids". In single mode, a click writes it and a
 * double-click returns it at once. In multi mode, each check event rebuilds it as a
 * comma-separated list. OK returns the cached value. In single mode, search steps through the
 * matching nodes one per Enter press, with its progress kept in the page cache.
 */
package kd.scmc.sbs.formlugin.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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

/**
 * <p>
 * 选择单据接口用的字段。如：单据编号、供应商、订单金额
 * </p>
 * 
 */
public class SelectFieldList extends AbstractFormPlugin
		implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

	public static final String FormId_SelectField = "sbs_bd_selectfield";// 单据字段选择表单

	public static final String CustParamKey_TreeNodes = "treenodes"; // 传入参数：树节点
	public static final String CustParamKey_IsMulti = "ismulti"; // 传入参数：是否多选
	public static final String CustParamKey_SelectedNodeIds = "nodeids"; // 传入参数，返参;树选择的节点（逗号分隔多选的id）
	public static final String CustParamKey_NotReturnNodes = "notreturnnodes"; // 传入参数:哪些节点不返回；参数类型：List<String>

	/**
	 * This is a page-cache key and is separate from the custom parameter with the same text.
	 * fillTreeNodes copies the parameter into this key.
	 */
	private static final String CacheKey_SelectedNodeIds = "nodeids"; // 缓存:（多选）选中的节点id

	// 控件
	public static final String Key_btnOK = "btnok";
	public static final String Key_btnCancel = "btncancel";
	public static final String Key_TreeView = "tv_fields";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(Key_btnOK, Key_btnCancel);

		TreeView tv = this.getView().getControl(Key_TreeView);
		tv.addTreeNodeClickListener(this);
		tv.addTreeNodeCheckListener(this);

		Search searchap = this.getView().getControl("searchap");
		searchap.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Without a serialized tree, only an empty root with id "0" and a localized title is
		// shown.
		String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		if (StringUtils.isNotBlank(json)) {
			fillTreeNodes(json);
		} else {
			addTreeRootNode();
		}

		// Search is disabled and hidden in multi mode, so search only ever drives single
		// selection.
		if (this.isMultiSelected()) {
			this.getView().setEnable(false, "searchap");// 多选时搜索控件不可用
			this.getView().setVisible(false, "searchap");
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {

			// A missing or blank cache value returns an empty string, so the parent always
			// receives a string. Cancel closes the form without returning data.
			String currNodeId = getPageCache().get(CacheKey_SelectedNodeIds);
			if (StringUtils.isNotBlank(currNodeId)) {
				this.getView().returnDataToParent(currNodeId);
			} else {
				this.getView().returnDataToParent("");
			}
			this.getView().close();
		} else {
			if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
				this.getView().close();
			}
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {

		if (this.isMultiSelected()) {
			return; // 多选不返回 ，通过复选框的状态回返
		}

		String currNodeId = (String) e.getNodeId();
		// The root id "0" stands for no selection. Clicking the root therefore clears the choice,
		// and OK then returns "".
		if ("0".equals(currNodeId)) {
			currNodeId = "";
		}
		getPageCache().put(CacheKey_SelectedNodeIds, currNodeId);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {
		if (this.isMultiSelected()) {
			return;
		}

		String currNodeId = (String) e.getNodeId();
		if ("0".equals(currNodeId)) {
			currNodeId = "";
		}
		// A double-click on the root, or on a node with a blank id, does nothing.
		if (StringUtils.isBlank(currNodeId)) {
			return;
		}

		this.getView().returnDataToParent(currNodeId);
		this.getView().close();

	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
		String cacheNodeIds = "";
		TreeView treeView = (TreeView) e.getSource();
		// The cache is rebuilt from the tree's full checked state, not from the single node in the
		// event. For example, with checked ids [0, a, b] and notreturnnodes [b], the cache becomes
		// "a". With no checked state, the cache is set to "".
		List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
		if (checkedNodeIds != null) {
			// 不返回的节点
			List notReturnNodes = (List) getView().getFormShowParameter()
					.getCustomParam(CustParamKey_NotReturnNodes);
			checkedNodeIds.remove("0"); // 根节点不返回
			if (notReturnNodes != null) {
				checkedNodeIds.removeAll(notReturnNodes);
			}
			cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
		}
		getPageCache().put(CacheKey_SelectedNodeIds, cacheNodeIds);

	}

	/**
	 * 将节点字符串加载到树
	 * 
	 * @param strJson
	 */
	private void fillTreeNodes(String strJson) {
		// 将节点字符串反序列化
		TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);

		TreeView tree = this.getView().getControl(Key_TreeView);
		tree.addNode(rootNode);

		if (this.isMultiSelected()) { // 多选
			tree.setMulti(true); // 设置为多选

			// 选中已选择的行
			String cacheNodeIds = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_SelectedNodeIds);
			if (StringUtils.isNotBlank(cacheNodeIds)) {
				// The passed ids are cached as given, so OK returns them even if the user never
				// checks anything. Ids that match no node are still cached even though they are
				// not checked in the tree.
				getPageCache().put(CacheKey_SelectedNodeIds, cacheNodeIds);
				String[] arr = StringUtils.split(cacheNodeIds, ",");
				List<TreeNode> selectedNodes = new ArrayList<>();
				for (String nodeId : arr) {
					TreeNode node = rootNode.getTreeNode(nodeId, 5); // 在5层以内查找节点
					if (node != null) {
						selectedNodes.add(node);
					}
				}
				if (selectedNodes.size() > 0) {
					tree.checkNodes(selectedNodes); // 设置选中的节点
				}
			}
		}

	}

	private static String getMsgSelectFieldList() {
		return ResManager.loadKDString("单据字段列表", "SelectFieldList_0", "scmc-sbs-form", new Object[0]); // 单据字段列表
	}

	/**
	 * 根节点的id=0
	 */
	private void addTreeRootNode() {
		// The root has an empty parent id and the id "0", which the click, double-click and check
		// handlers treat as not returnable.
		TreeNode root = new TreeNode("", "0", getMsgSelectFieldList());

		TreeView tree = this.getView().getControl(Key_TreeView);
		tree.addNode(root);
	}

	private boolean isMultiSelected() {
		// Only "true" or "1", in any letter case, turn on multi mode. A blank value or any other
		// value means single selection.
		String isMulti = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_IsMulti);
		if (StringUtils.isBlank(isMulti)) {
			return false;
		} else {
			if (isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1")) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static String getMsgSelectFieldListCompleteNoSel() {
		return ResManager.loadKDString("已完成搜索,没有找到“搜索项”。", "SelectFieldList_1", "scmc-sbs-form", new Object[0]); // 已完成搜索,没有找到“搜索项”。
	}

	private static String getMsgSelectFieldListComplete() {
		return ResManager.loadKDString("已完成搜索", "SelectFieldList_2", "scmc-sbs-form", new Object[0]); // 已完成搜索
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		//获取用户输入的值
		String searchText = searchEnterEvent.getText();
		String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		//取到放入的树
		TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);

		// All four cache keys are prefixed with the page id. The match list and the walk list are
		// always written with the same content.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		//树节点缓存
		String searchNodesCacheKey  =  this.getView().getPageId() + "_searchNodes";
		//匹配树节点缓存
		String matchNodesCacheKey  =  this.getView().getPageId() + "_matchNodes";
		//上一次搜索文本缓存
		String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
		//搜索下标缓存
		String searchIndexCacheKey = this.getView().getPageId() +"_searchIndex";

		//上一次搜索文本
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		pageCache.put(oldSearchTextCacheKey,searchText);
		List<TreeNode> treeNodes;
		//匹配树节点缓存
		String matchNodesCache = pageCache.get(matchNodesCacheKey);
		//搜索新文本或匹配节点缓存为空时重新匹配，否则沿用缓存的节点
		if((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)){
			//起始搜索新文本(或匹配树节点缓存为空)
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 0x10);
			//放入匹配树节点缓存
			pageCache.put(matchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
			//放入树节点缓存
			pageCache.put(searchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
			//放入搜索下标缓存为0
			pageCache.put(searchIndexCacheKey,String.valueOf(0));
		}else {
			//重复点击搜索，匹配节点缓存还有，查树节点缓存
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if (StringUtils.isBlank(searchNodesCache)){
				//树节点缓存为空
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			}else {
				//树节点缓存有值
				//直接获取树节点缓存
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		}
		// With no matches, the caches and index are reset and a "not found" tip is shown.
		if (treeNodes.isEmpty()){
			//没有匹配的节点
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 0x10);
			//放入匹配树节点缓存
			pageCache.put(matchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
			//放入树节点缓存
			pageCache.put(searchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
			//放入搜索下标缓存为0
			pageCache.put(searchIndexCacheKey,String.valueOf(0));
			this.getView().showTipNotification(getMsgSelectFieldListCompleteNoSel());
		} else {
			TreeView treeView = this.getView().getControl(Key_TreeView);
			//判断缓存的下标是不是初始缓存，如果是从第一个查起
			if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))){
				// The stored index is the next match to show. For example, with three matches,
				// presses one to three show matches 0, 1 and 2, press four shows the "search
				// complete" tip and resets the index to 0, and press five shows match 0 again.
				int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
				//判断索引是否超出树长度
				if(indexCache < treeNodes.size()) {
					//树节点选择
					treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
					//树节点展示
					treeView.showNode(treeNodes.get(indexCache).getParentid());
					treeView.focusNode(treeNodes.get(indexCache));
					indexCache++;
					//放入下标缓存
					pageCache.put(searchIndexCacheKey,String.valueOf(indexCache));
				}else{
					this.getView().showTipNotification(getMsgSelectFieldListComplete());
					//放入下标缓存为0
					pageCache.put(searchIndexCacheKey,String.valueOf(0));
				}
			}else {
				//树节点选择
				treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
				//树节点展示
				treeView.showNode(treeNodes.get(0).getParentid());
				treeView.focusNode(treeNodes.get(0));
				//放入下标缓存为0
				pageCache.put(searchIndexCacheKey,String.valueOf(0));
			}
			//重新放入树节点缓存
			pageCache.put(searchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
		}
	}
}
