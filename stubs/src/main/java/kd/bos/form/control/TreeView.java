// Stand-in of the platform's TreeView: the nodes shown, single or multi select, the focused and checked
// nodes (TreeState), and the click and check listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean multi;

    /** What the user has focused and checked. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** The root nodes shown. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** A shown node by id, or null. */
    public TreeNode findNode(String id) {
        for (TreeNode root : nodes) {
            TreeNode found = root.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The flag is stored but nothing in this stub reads it, so treeNodeCheck and checkNodes keep
     * any number of checked ids either way, unlike the platform's TreeView, where it switches the
     * tree between single and multiple selection.
     */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        clickListeners.clear();
        checkListeners.clear();
    }

    /** Clicks a node, as the user does: it becomes the focused node and the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void treeNodeDoubleClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeDoubleClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The user checks or unchecks a node. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        treeState.checkedNodeIds.remove(nodeId);
        if (checked) {
            treeState.checkedNodeIds.add(nodeId);
        }
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, parentId, nodeId, checked));
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void expand(String nodeId) {
        if (!expanded.contains(nodeId)) {
            expanded.add(nodeId);
        }
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            if (!treeState.checkedNodeIds.contains(node.getId())) {
                treeState.checkedNodeIds.add(node.getId());
            }
        }
    }
}
