/*
 * Opens the parameter console sbs_scmcsysparam on sysparam data with the extra plug-in Clicks
 * attached. The tests check the app tree it builds, which node it clicks and focuses on opening,
 * and the setting last_selected_param of user 1 that records the selection as JSON with paramType
 * and selectedNodeId. A custom param switchToApp, when given, chooses the app and is then removed
 * from the show parameter.
 */
package kd.scmc.sbs.formlugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/** The supply-chain parameter console (form sbs_scmcsysparam) on its cloud/app data. */
class ScmcSysParameterFormPluginTest {
    /**
     * User setting key that holds the last selected node as JSON.
     */
    private static final String SETTING = "last_selected_param";

    /** Another plug-in of the console: hears the tree's clicks. */
    public static class Clicks extends AbstractFormPlugin implements TreeNodeClickListener {
        final List<String> clicked = new ArrayList<>();

        @Override
        public void registerListener(EventObject e) {
            // Listening starts in registerListener, so clicks the console fires while opening are
            // recorded too.
            this.<TreeView>getControl("apptreeviewap").addTreeNodeClickListener(this);
        }

        @Override
        public void treeNodeClick(TreeNodeEvent e) {
            // Each click is stored as parent id, a slash, then node id, e.g. /I7NEN/7XUFC/IM01.
            clicked.add(e.getParentNodeId() + "/" + e.getNodeId());
        }
    }

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/sysparam.json");
    }

    private static FormHost open(String switchToApp) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_scmcsysparam");
        // Clicks is added by class name; the tests read it as the view's second plug-in.
        show.addCustPlugin(Clicks.class.getName());
        // Without an app the custom param is left out entirely rather than set to null.
        if (switchToApp != null) {
            show.setCustomParam("switchToApp", switchToApp);
        }
        return Host.openForm(show);
    }

    private static String focused(FormHost form) {
        return form.<TreeView>control("apptreeviewap").getTreeState().getFocusNodeId();
    }

    @Test
    void theConsoleShowsTheAppsWithParametersAndClicksTheFirst() {
        FormHost form = open(null);
        TreeNode root = form.<TreeView>control("apptreeviewap").getNodes().get(0);
        // The root /biz holds /I7NEN/7XUFC with apps IM01 and SBS01, then TEC01 with no children.
        assertEquals("/biz", root.getId());
        TreeNode scm = root.getChildren().get(0);
        assertEquals("/I7NEN/7XUFC", scm.getId());
        assertEquals(Arrays.asList("IM01", "SBS01"), Arrays.asList(scm.getChildren().get(0).getId(), scm.getChildren().get(1).getId()));
        assertEquals("TEC01", root.getChildren().get(1).getId());
        assertEquals(0, root.getChildren().get(1).getChildren().size());
        // On open IM01 is clicked once, only its parent is expanded, flexpanelap stays hidden and
        // no setting is written.
        assertEquals(Arrays.asList("/I7NEN/7XUFC/IM01"), ((Clicks) form.view().getPlugins().get(1)).clicked);
        assertEquals(Arrays.asList("/I7NEN/7XUFC"), form.<TreeView>control("apptreeviewap").getExpanded());
        assertFalse(form.isVisible("flexpanelap"));
        assertNull(UserConfigServiceHelper.getSetting(1L, SETTING));
    }

    @Test
    void theLastSelectedOrAskedAppComesFirst() {
        // A saved SBS01 is focused on open; a saved PM01, absent from the tree, falls back to IM01
        // and the setting is rewritten to IM01.
        UserConfigServiceHelper.setSetting(1L, SETTING, "{\"paramType\":\"app\",\"selectedNodeId\":\"SBS01\"}");
        assertEquals("SBS01", focused(open(null)));
        UserConfigServiceHelper.setSetting(1L, SETTING, "{\"paramType\":\"app\",\"selectedNodeId\":\"PM01\"}");
        assertEquals("IM01", focused(open(null)));
        assertEquals("{\"paramType\":\"app\",\"selectedNodeId\":\"IM01\"}", UserConfigServiceHelper.getSetting(1L, SETTING));

        // switchToApp sbs focuses SBS01 and is cleared from the custom params after use; an
        // unknown app name falls back to IM01.
        FormHost form = open("sbs");
        assertEquals("SBS01", focused(form));
        assertNull(form.view().getFormShowParameter().getCustomParam("switchToApp"));
        assertEquals("IM01", focused(open("nosuchapp")));
    }
}
