/*
 * Opens the field-list picker SelectFieldList with a JSON tree of root 0 and three field nodes,
 * and checks the plain string that reaches a reused Opener on close. In single mode a click with
 * ok, a double click alone or a found search node gives one node id. In multi mode, set by
 * ismulti, nodeids pre-checks nodes and ok returns a comma-joined list. Every open passes material
 * in notreturnnodes.
 */
package kd.scmc.sbs.formlugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.scmc.sbs.formlugin.base.ColsTreeSelectTest.Opener;

/** The field-list picker, opened as an opener opens it (treenodes, ismulti, nodeids in the custom params). */
class SelectFieldListTest {
    /**
     * Root 0 with children material, qty and material.number, each naming 0 as parentid.
     */
    private static final String TREE = "{\"id\":\"0\",\"text\":\"字段\",\"children\":["
        + "{\"id\":\"material\",\"parentid\":\"0\",\"text\":\"物料\"},{\"id\":\"qty\",\"parentid\":\"0\",\"text\":\"数量\"},"
        + "{\"id\":\"material.number\",\"parentid\":\"0\",\"text\":\"物料.编码\"}]}";

    /**
     * Extra params come as name and value pairs after treenodes, so a pair could replace the tree;
     * notreturnnodes is set after them and cannot be replaced.
     */
    private static FormHost open(Opener opener, String... params) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(SelectFieldList.FormId_SelectField);
        show.setCustomParam("treenodes", TREE);
        for (int i = 0; i < params.length; i += 2) {
            show.setCustomParam(params[i], params[i + 1]);
        }
        show.setCustomParam("notreturnnodes", Arrays.asList("material"));
        show.setCloseCallBack(new CloseCallBack(opener, "field"));
        return Host.openForm(show);
    }

    @Test
    void clickDoubleClickAndChecksReturnTheNodeIds() {
        Opener opener = new Opener();
        // The same Opener is reused; each close overwrites its event, so every assertion reads the
        // latest form.
        open(opener).treeNodeClick("tv_fields", "qty").click("btnok");
        assertEquals("qty", opener.closed.getReturnData());
        // Clicking the root 0 returns an empty string.
        open(opener).treeNodeClick("tv_fields", "0").click("btnok");
        assertEquals("", opener.closed.getReturnData());
        // A double click closes the form and returns the node without pressing ok.
        open(opener).treeNodeDoubleClick("tv_fields", "material.number");
        assertEquals("material.number", opener.closed.getReturnData());

        // nodeids qty,gone pre-checks only qty, the id found in the tree, yet ok with no changes
        // returns both ids as given.
        FormHost form = open(opener, "ismulti", "true", "nodeids", "qty,gone");
        assertEquals(Arrays.asList("qty"), form.<TreeView>control("tv_fields").getTreeState().getCheckedNodeIds());
        assertFalse(form.isVisible("searchap"));
        form.click("btnok");
        assertEquals("qty,gone", opener.closed.getReturnData());
        // ismulti 1 also selects multi mode. Checking material, material.number and root 0 adds
        // only material.number to qty, leaving out material, named in notreturnnodes, and the
        // root.
        open(opener, "ismulti", "1", "nodeids", "qty").treeNodeCheck("tv_fields", "material", true)
            .treeNodeCheck("tv_fields", "material.number", true).treeNodeCheck("tv_fields", "0", true).click("btnok");
        assertEquals("qty,material.number", opener.closed.getReturnData());
    }

    @Test
    void aFoundNodeIsWhatOkReturns() {
        Opener opener = new Opener();
        // The node found by the search, material.number, is what ok returns.
        open(opener).search("searchap", "编码").click("btnok");
        assertEquals("material.number", opener.closed.getReturnData());
        FormHost form = open(opener);
        // A search with no match only adds a notification.
        form.search("searchap", "仓库");
        assertEquals(Arrays.asList("已完成搜索,没有找到“搜索项”。"), form.notifications());
    }
}
