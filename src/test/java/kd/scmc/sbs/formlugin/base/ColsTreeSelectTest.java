/*
 * Drives the field-tree picker sbs_colstree_select through the form host the way a caller would.
 * SelectParams carrying a JSON tree and a multi flag are copied into the custom params, and a
 * CloseCallBack names the Opener plug-in and the action cols. The tests click or check nodes and
 * press ok, then read the JSON array of id and text that reached Opener.closedCallBack. Search is
 * driven by repeated calls with the same text, and a broken or blank tree is shown as a single tip
 * node.
 */
package kd.scmc.sbs.formlugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;

/** The field-tree picker, opened as an opener opens it (SelectParams in the custom params, a CloseCallBack). */
class ColsTreeSelectTest {
    /** The opener's plug-in: keeps what the picker gave back. */
    static class Opener extends AbstractFormPlugin {
        /**
         * Holds the last close event received; it stays null if the picker never closes.
         */
        ClosedCallBackEvent closed;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            closed = e;
        }
    }

    /**
     * Builds root sbs_demo with one head node billhead whose leaves are material, qty and
     * material.number; each TreeNode gets its parent id first, then its own id and text.
     */
    private static String tree() {
        TreeNode root = new TreeNode("", "sbs_demo", "演示单");
        TreeNode head = new TreeNode("sbs_demo", "billhead", "单据头");
        head.setChildren(Arrays.asList(new TreeNode("billhead", "material", "物料"),
            new TreeNode("billhead", "qty", "数量"), new TreeNode("billhead", "material.number", "物料.编码")));
        root.setChildren(Arrays.asList(head));
        return SerializationUtils.toJsonString(root);
    }

    /**
     * The params are copied through toMap rather than passed as an object; multi decides whether
     * nodes are picked by click or by check.
     */
    private static FormHost open(Opener opener, String jsonTree, boolean multi) {
        SelectParams params = new SelectParams();
        params.setJsonTree(jsonTree);
        params.setMulti(multi);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_colstree_select");
        show.getCustomParams().putAll(params.toMap());
        show.setCloseCallBack(new CloseCallBack(opener, "cols"));
        return Host.openForm(show);
    }

    @Test
    void okReturnsThePickedFieldsToTheOpener() {
        Opener opener = new Opener();
        FormHost form = open(opener, tree(), false);
        // The tree control's first node is the root sbs_demo of the passed tree.
        assertEquals("sbs_demo", form.<TreeView>control("tree").getNodes().get(0).getId());
        // In single mode a click selects qty, and ok closes the form and returns a one-element
        // array of that node's id and text.
        form.treeNodeClick("tree", "qty").click("ok");
        assertTrue(form.isClosed());
        assertEquals("cols", opener.closed.getActionId());
        assertEquals("[{\"id\":\"qty\",\"text\":\"数量\"}]", opener.closed.getReturnData());

        Opener multiOpener = new Opener();
        form = open(multiOpener, tree(), true);
        // In multi mode filterap is hidden, and both checked nodes come back with their texts.
        assertFalse(form.isVisible("filterap"));
        form.treeNodeCheck("tree", "material", true).treeNodeCheck("tree", "material.number", true).click("ok");
        assertEquals("[{\"id\":\"material\",\"text\":\"物料\"},{\"id\":\"material.number\",\"text\":\"物料.编码\"}]",
            multiOpener.closed.getReturnData());
    }

    @Test
    void enterStepsThroughTheMatchesThenWrapsAround() {
        FormHost form = open(new Opener(), tree(), false);
        // The tree state is kept across searches, so each search's focus can be read from it.
        TreeView.TreeState state = form.<TreeView>control("tree").getTreeState();
        // Searching the same text steps the focus through the matches: material, then
        // material.number. The third search only shows a notification, and the fourth starts again
        // at material.
        form.search("search", "物料");
        assertEquals("material", state.getFocusNodeId());
        form.search("search", "物料");
        assertEquals("material.number", state.getFocusNodeId());
        assertTrue(form.notifications().isEmpty());
        form.search("search", "物料");
        assertEquals(Arrays.asList("已完成搜索"), form.notifications());
        form.search("search", "物料");
        assertEquals("material", state.getFocusNodeId());
    }

    @Test
    void noMatchAndBrokenTreesShowTheirTips() {
        FormHost form = open(new Opener(), tree(), false);
        // A text with no match in the tree shows one notification.
        form.search("search", "仓库");
        assertEquals(Arrays.asList("没有找到搜索项。"), form.notifications());

        Opener opener = new Opener();
        // A tree that fails to parse is replaced by a single node with id 0 and an error text;
        // picking it and pressing ok returns an empty array.
        form = open(opener, "{not a tree", false);
        TreeNode root = form.<TreeView>control("tree").getNodes().get(0);
        assertEquals("0", root.getId());
        assertEquals("字段树解析失败。", root.getText());
        form.treeNodeClick("tree", "0").click("ok");
        assertEquals("[]", opener.closed.getReturnData());
        // A blank tree string gives a root node with a different tip text.
        assertEquals("没有指定实体对象。", open(new Opener(), " ", false).<TreeView>control("tree").getNodes().get(0).getText());
    }
}
