// Stand-in of the platform's TreeNodeFilter: drops the cloud and app nodes whose records are not visible
// (bos_devportal_bizcloud / bos_devportal_bizapp "visible" off); gives a new list.
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeNodeFilter {
    public List<TreeNode> filterCloudTreeNode(List<TreeNode> nodes) {
        return visible(nodes, "bos_devportal_bizcloud");
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> nodes) {
        return visible(nodes, "bos_devportal_bizapp");
    }

    private static List<TreeNode> visible(List<TreeNode> nodes, String entity) {
        Set<String> hidden = new HashSet<>();
        for (DynamicObject obj : QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("visible", "=", "0")})) {
            hidden.add(obj.getString("id"));
        }
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            if (!hidden.contains(node.getId())) {
                kept.add(node);
            }
        }
        return kept;
    }
}
