/*
 * Opens a new split rule form on fixture data and checks its eight preset system rows, the field
 * tree the picker offers for a new row, what clearing a picked field leaves behind, and the guard
 * that stops system rows from being deleted.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.FormHost;
import kd.bos.host.Host;

/** The split rule form (sbs_splitrule) with SplitRuleEditPlugin, through the form host. */
class SplitRuleEditPluginTest {

    @Test
    void systemRowsPickedFieldAndGuardedDelete() {
        Host.reset();
        Host.load("data/balanceinv-forms.json");
        FormHost form = Host.openForm("sbs_splitrule");
        // A new form starts with 8 preset rows; row 7 is flagged as a system field and its field
        // name is locked.
        assertEquals(8, form.entry("entryentity").size());
        assertEquals("建议明细.库存组织", form.getValue("fieldname", 0));
        assertEquals(true, form.getValue("sysfield", 7));
        assertFalse(form.isEnabled("fieldname#7"));

        int row = form.addRow("entryentity");
        form.click("fieldname");
        FormHost picker = form.child();
        // The offered tree is read from the treenodes parameter before the picker returns and
        // closes.
        TreeNode tree = SerializationUtils.fromJsonString((String) picker.view().getFormShowParameter().getCustomParam("treenodes"), TreeNode.class);
        List<String> offered = new ArrayList<>();
        // The root's first child is the entry node; "+" marks a node with children, so a result of
        // only "qty" and "material" means both are leaves.
        for (TreeNode node : tree.getChildren().get(0).getChildren()) {
            offered.add(node.getId() + (node.getChildren() == null ? "" : "+"));
        }
        assertEquals(1, tree.getChildren().size());   // no header fields
        assertEquals(List.of("qty", "material"), offered);   // used, excluded (matchqty) and sub-fields gone
        picker.returnData("material").close();
        // The caption path goes into fieldname and the bare key, with no entry prefix, into
        // fieldkey.
        assertEquals("建议明细.物料", form.getValue("fieldname", row));
        assertEquals("material", form.getValue("fieldkey", row));

        form.setValue("fieldname", null, row);
        // After clearing, the key may be left null or empty.
        assertTrue(form.getValue("fieldkey", row) == null || "".equals(form.getValue("fieldkey", row)));

        // With rows 1 and 4 in the selection the whole delete is refused; the prompt names the
        // 1-based rows 2 and 5 and nothing is removed.
        form.selectRows("entryentity", 1, 4, row);
        assertFalse(form.operate("deleteentry").isSuccess());
        assertEquals(List.of("第2、5行，系统默认的分单规则字段不允许删除。"), form.notifications());
        form.selectRows("entryentity", row);
        // The new row alone deletes, bringing the count back to 8, and no confirmation is raised.
        assertTrue(form.operate("deleteentry").isSuccess());
        assertEquals(8, form.entry("entryentity").size());
        assertNull(form.view().getConfirm());
    }
}
