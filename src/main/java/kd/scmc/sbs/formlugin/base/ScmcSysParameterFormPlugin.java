/*
 * Builds the cloud and application tree for the supply-chain system-parameter page and keeps only
 * the clouds and apps that have enabled parameter configurations. When the page is bound,
 * afterBindData builds the tree with buildRootNode, adds it to the tree control and then
 * auto-clicks an initial node. That node starts as the first candidate child. getUserSelectedNode
 * may replace it with the user's last saved choice, and getCustomInitApp may then replace it with
 * an app named by the switchToApp show parameter. Because getCustomInitApp runs last, the show
 * parameter takes priority over the saved user setting.
 */
package kd.scmc.sbs.formlugin.base;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;
import kd.bos.util.CollectionUtils;

/**
 * <p>
 * ScmcSysParameterFormPlugin
 * </p>
 * 供应链系统级参数配置页面插件
 */
public class ScmcSysParameterFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

  private static final String FLEXPANELAP = "flexpanelap";
  private static final String SPLITPANELAP = "splitpanelap";
  private static final String TABGROUPAP = "tabgroupap";
  private static final String TABPAGEAPP = "tabpageapp";
  private static final String APPTREEVIEWAP = "apptreeviewap";
  private static final String APPRIGHTPANEL = "apprightpanel";
  private static final String LAST_SELECTED_PARAM = "last_selected_param";
  private static final String SWITCHTOAPP = "switchToApp";
  
  /**
   * 底层是用户设置表中的key
   */
  private static final String SELECTEDNODEID = "selectedNodeId";
  //底层用户设置表的value
  private static final String PARAMTYPE = "paramType";

  @Override
  public void afterBindData(EventObject e) {
      super.afterBindData(e);
      getView().setVisible(Boolean.FALSE,FLEXPANELAP);
      getView().setVisible(Boolean.FALSE,SPLITPANELAP);

      Tab tab = getView().getControl(TABGROUPAP);
      tab.selectTab(TABPAGEAPP);
      tab.activeTab(TABPAGEAPP);

      // The tree is added and this plugin is registered as a click listener before
      // clickFirstCloudNode fires its programmatic click. The root's first child is passed on, and
      // that child's children are the nodes that can be selected.
      TreeNode root = buildRootNode();
      TreeView tree = getControl(APPTREEVIEWAP);
      tree.addNode(root);
      tree.addTreeNodeClickListener(this);
      clickFirstCloudNode(root.getChildren().get(0),tree);
  }

  /**
   * Picks one child of the given node, focuses it, expands its parent and fires a click with the
   * given node's id as the parent id. If the given node has no children, the right panel is hidden
   * and no click happens.
   */
  private void clickFirstCloudNode(TreeNode root, TreeView tree) {
    List<TreeNode> cloudNodes = root.getChildren(); // 云节点
    if (CollectionUtils.isEmpty(cloudNodes)) {
      getView().setVisible(Boolean.FALSE, APPRIGHTPANEL);
      return;
    }
    TreeNode firstNode = cloudNodes.get(0);
    //获取用户上次的选择结点
    firstNode = getUserSelectedNode(root, firstNode);
    // 指定要展示的参数
    firstNode = getCustomInitApp(root, firstNode);
    tree.focusNode(firstNode);
    tree.expand(firstNode.getParentid());
    tree.treeNodeClick(root.getId(), firstNode.getId());
  }

  /**
   * 获取用户上次选择的结点, 并返回
   *
   * @param root 根结点
   * @param srcFirstNode 第一个, 如果上次有选择的话, 返回上次; 上次没有选择的话或者上次选择的结点已经没有了返回第一个
   * @return 选中的结点
   */
  private TreeNode getUserSelectedNode(TreeNode root, TreeNode srcFirstNode) {
    // Only the direct children of the given node are checked against the saved id. A node that
    // exists deeper in the tree is not found here.
    TreeNode firstNode = srcFirstNode;

    // 当前所有子节点
    List<TreeNode> treeNodes = root.getChildren();
    // 没有节点直接返回
    if (treeNodes == null || treeNodes.size() <= 0) {
      return firstNode;
    }
    // id -> node
    Map<String, TreeNode> nodeIds = new HashMap<>(treeNodes.size());
    for (TreeNode node : treeNodes) {
      nodeIds.put(node.getId(), node);
    }
    // 上次选择结点
    String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), LAST_SELECTED_PARAM);
      // The saved setting is a JSON map holding selectedNodeId and paramType. With no setting at
      // all, the default first node is returned and nothing is written.
      if (!StringUtils.isEmpty(setting)) {
        // 有设置的情况下
        Map<String, String> map = JSONObject.parseObject(setting, Map.class);
        // 用户最后一次选择的参数
        String nodeId = map.get(SELECTEDNODEID);
        if (nodeIds.containsKey(nodeId)) {
          firstNode = nodeIds.get(nodeId);
        } else {
          // A stale saved id is replaced rather than left in place. For example, if the saved id
          // "x" is no longer a child, the setting is rewritten as paramType "app" with the default
          // node's id, so the next load finds a valid id.
          UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), LAST_SELECTED_PARAM);
          Map<String, String> newMap = new HashMap<>(2);
          newMap.put(PARAMTYPE, "app");
          newMap.put(SELECTEDNODEID, srcFirstNode.getId());
          UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), LAST_SELECTED_PARAM, SerializationUtils.toJsonString(newMap));
        }
      }
    return firstNode;
  }

//获取自定义初始化应用
  private TreeNode getCustomInitApp(TreeNode root, TreeNode firstNode) {
    // switchToApp carries an app number, which is converted to an app id and searched for anywhere
    // under the given node. If the app is not found, or the lookup throws, the first child is
    // chosen, and this discards any saved user choice.
    Object switchToApp = getView().getFormShowParameter().getCustomParam(SWITCHTOAPP);
    if (StringUtils.isNotBlank(switchToApp)) {
      try {
        // 获取应用id
        String bizAppId = BizAppServiceHelp.getAppIdByAppNumber((String) switchToApp);
        // id 找到结点
        TreeNode appNode = root.getTreeNode(bizAppId);
        if(appNode != null){
          // 如果找到的结点有值, 将找到的结点作为第一个
            firstNode = appNode;
        } else {
          firstNode = root.getChildren().get(0);
        }
      } catch (Exception e) {
        firstNode = root.getChildren().get(0);
      }
      // Removing the parameter makes the switch apply only once for this view's show parameter.
      getView().getFormShowParameter().getCustomParams().remove(SWITCHTOAPP);
    }
    return firstNode;
  }

  /**
     * 构建云和应用树的根节点，只保留配置了参数的云和应用
     *
     * @return 根节点
     */
  private TreeNode buildRootNode() {
    // Returns null when the platform returns no tree. Otherwise the root gets the fixed id "/biz"
    // and no parent.
    TreeNode root = getCloudAndAppTree();
    if (root != null) {
      root.setId("/biz");
      root.setParentid("");
      root.setIsOpened(true);
      List<String> clouds = getExistCloudApps(true); // 配置了参数的云 id
      List<String> apps = getExistCloudApps(false); // 配置了参数的app id
      // 查询已部署且属于指定业务云的应用，再过滤一次
      Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", new QFilter[] {
          new QFilter("id", "in", apps).and(new QFilter("deploystatus", "=", "2")).and(new QFilter("bizcloud", "=", "/I7NEN/7XUFC"))});
      Iterator<Map.Entry<Object, DynamicObject>> it = bizApps.entrySet().iterator();
      List<String> realApps = new ArrayList<>(10);
      while(it.hasNext()) {
        DynamicObject app = it.next().getValue();
        realApps.add(app.getPkValue().toString());
      }
      filterCloudAndApp(root, clouds, realApps);
    }
    return root;
  }

  private TreeNode getCloudAndAppTree() {
    // Keeps only the clouds and apps that TreeNodeFilter allows. Clouds without app children are
    // kept as they are, without app filtering.
    TreeNode treeRoot =  (TreeNode)BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
    filterCloudAndAppNodes(treeRoot);
    return treeRoot;
  }

  /**
   * 过滤指定的应用或者云
   *
   * @param root
   */
  private void filterCloudAndAppNodes(TreeNode root) {
    List<TreeNode> cloudNodes = root.getChildren(); // 云节点
    TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
    // 过滤云节点
    cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
    root.setChildren(cloudNodes);
    for (TreeNode cloudNode : cloudNodes) {
      List<TreeNode> appNodes = cloudNode.getChildren(); // app 节点
      if (CollectionUtils.isEmpty(appNodes)) {
        continue;
      }
      // 过滤应用节点
      appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
      cloudNode.setChildren(appNodes);
    }
  }

  /**
   * 返回配置好的参数对应的云和应用，
   *
   * @param isCloud
   *            传入true，返回云，传入false返回app
   */
  private List<String> getExistCloudApps(boolean isCloud) {
    List<String> result = new ArrayList<>();
    String field = "FCLOUDID";
    if(!isCloud) {
      field = "FAPPID";
    }
    // Reads the distinct cloud or app ids of enabled rows in the parameter console table. Blank
    // ids are skipped, and a null result gives an empty list.
    String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";
    DynamicObjectCollection systems = SingleORM.query(null, sql, null);
    if(systems != null) {
      for(int i = 0; i < systems.size(); i++) {
        String system = systems.get(i).getString(0);
        if(StringUtils.isNotBlank(system)) {
          result.add(system);
        }
      }
    }
    return result;
  }

  /**
   * For each cloud except "public_parameter" (matched case-insensitively), removes apps that are
   * not in the list, then removes the cloud if it has no apps left and is not itself configured.
   * For example, a cloud with apps A1 and A2 and an app list of [A1] keeps only A1.
   * Iterator.remove lets the lists shrink while they are being iterated.
   */
  private void filterCloudAndApp(TreeNode root, List<String> clouds, List<String> apps) {
    if(root.getChildren() != null) {
      Iterator<TreeNode> cloudit = root.getChildren().iterator();
      while(cloudit.hasNext()) {
        TreeNode cloud = cloudit.next();
        // 公共参数节点不过滤
        if (cloud.getId().equalsIgnoreCase("public_parameter")) {
          continue;
        }
        Iterator<TreeNode> appit = cloud.getChildren().iterator();
        while (appit.hasNext()) {
          TreeNode app = appit.next();
          if (!apps.contains(app.getId())) {
            appit.remove();
          }
        }
        if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
          cloudit.remove();
        }
      }
    }
  }
}
