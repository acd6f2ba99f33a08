// Stand-in of the platform's BizAppServiceHelp: the tree of business clouds (bos_devportal_bizcloud) and
// their apps (bos_devportal_bizapp, by bizcloud), each in number order; an app's id by its number.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    /**
     * Root, clouds, and (with level "app") each cloud's apps (a list, maybe empty). The first three arguments and the three flags
     * narrow the tree on the platform; the one caller passes nulls and true, the whole tree.
     */
    public static Object getSubsysTree(String cloudId, String appId, String userId, String level, boolean withCloud,
            boolean withApp, boolean withAll) {
        TreeNode root = new TreeNode("", "root", "bizcloud");
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id, name", null, "number")) {
            TreeNode node = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            root.addChild(node);
            if ("app".equals(level)) {
                node.setChildren(new ArrayList<>());
                for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id, name",
                        new QFilter[] {new QFilter("bizcloud", "=", node.getId())}, "number")) {
                    node.addChild(new TreeNode(node.getId(), app.getString("id"), app.getString("name")));
                }
            }
        }
        return root;
    }

    public static String getAppIdByAppNumber(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", number)});
        return app == null ? null : app.getString("id");
    }
}
