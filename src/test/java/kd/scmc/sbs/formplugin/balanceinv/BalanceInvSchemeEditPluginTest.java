/*
 * Exercises the balance-inventory scheme form through the form host, on fixture records reloaded
 * before each test. The tests drive the header pickers, the org, source, match, priority and
 * auto-put entries, the field picker child form and the filter dialog, then save and reopen to see
 * stored values come back. Together they pin down which pickers refuse to open, or reject a
 * record, until the field they depend on is set; how changing a model or a target rebuilds or
 * clears dependent rows; and how a filter dialog result finds the row it was opened for.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Host;

/** The balance-inventory scheme form (sbs_balanceinvscheme) with BalanceInvSchemeEditPlugin, through the form host. */
class BalanceInvSchemeEditPluginTest {
    /**
     * One filter row, advice quantity greater than 10; the form shows it as the localized field
     * path followed by "> 10" and stores the JSON itself in filtervalue.
     */
    private static final String QTY_OVER_10 = "{\"filterRow\":[{\"compareType\":\">\",\"fieldName\":\"entryentity.qty\",\"value\":10}]}";

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/balanceinvscheme.json");
    }

    /**
     * Opens the F7 list for the field (row -1 for a header field) and picks the given key; the
     * negative cases rely on this throwing IllegalArgumentException when the key is outside the
     * list.
     */
    private static void pick(FormHost form, String field, int row, Object pk) {
        form.f7(field, row);
        form.pick(pk);
    }

    /**
     * Primary key of a reference field; an empty field throws NullPointerException here, so
     * emptiness is checked with getValue instead.
     */
    private static Object id(FormHost form, String field, int row) {
        return ((DynamicObject) form.getValue(field, row)).getPkValue();
    }

    /** Clicks a field picker (botp_selectfield) and returns the node id from it; gives the tree it was shown. */
    private static TreeNode pickField(FormHost form, String click, String nodeId) {
        // The click opens the botp_selectfield picker as the form's child.
        form.click(click);
        FormHost picker = form.child();
        // The offered tree is read from the treenodes parameter before returnData and close, so
        // callers can check which fields were left out.
        TreeNode tree = SerializationUtils.fromJsonString(picker.view().getFormShowParameter().getCustomParam("treenodes"), TreeNode.class);
        picker.returnData(nodeId).close();
        return tree;
    }

    @Test
    void schemeIsSetUpThroughItsListsPickersAndDialogs() {
        FormHost form = Host.openForm("sbs_balanceinvscheme");
        form.setValue("number", "S1");
        // The org is picked first because the inventory level list depends on it; with org 2 level
        // 61 is refused.
        pick(form, "balanceinvorg", -1, 1L);
        pick(form, "invlevel", -1, 61L);
        // Demand model 41 fills the output type and two source rows, sm_salorder then
        // im_saloutbill, in that order.
        pick(form, "demandmodel", -1, 41L);
        assertEquals("im_balanceinv_advice", id(form, "demoutputtype", -1));
        assertEquals(Arrays.asList("sm_salorder", "im_saloutbill"), Arrays.asList(id(form, "demandsrc", 0), id(form, "demandsrc", 1)));
        // Rule 91 belongs on row 0, the sm_salorder source.
        pick(form, "demoutputbotp", 0, 91L);
        pick(form, "supplymodel", -1, 43L);
        assertEquals("im_saloutbill", id(form, "supplysrc", 0));

        // A mapping dimension must be set before match rows can pick fields.
        pick(form, "mappingdimen", -1, 51L);
        form.addRow("matchentry");
        // Picking invtype on the supply side fills key and caption on both sides, the key prefixed
        // with "entryentity.".
        pickField(form, "supplyfield", "invtype");
        assertEquals(Arrays.asList("entryentity.invtype", "库存类型", "entryentity.invtype", "库存类型"), Arrays.asList(
            form.getValue("supplyfieldkey", 0), form.getValue("supplyfield", 0), form.getValue("demandfieldkey", 0), form.getValue("demandfield", 0)));
        form.addRow("dempriorityentry");
        // A nested pick such as warehouse.name gets the entry prefix on its key and a dotted chain
        // of captions as its name.
        pickField(form, "entrydemandname", "warehouse.name");
        assertEquals("entryentity.warehouse.name", form.getValue("entrydemandlogo", 0));
        assertEquals("仓库.名称", form.getValue("entrydemandname", 0));

        int row = form.addRow("autoputparamentry");
        // Ticking autoput enables the target bill and defaults the operation to "A" and auto-audit
        // to true.
        form.setValue("autoput", true, row);
        assertTrue(form.isEnabled("targetputbill", row));
        assertEquals("A", form.getValue("targetbillop", row));
        assertEquals(Boolean.TRUE, form.getValue("autoaudittarget", row));
        pick(form, "targetputbill", row, "im_saloutbill");
        pick(form, "autoputbotp", row, 93L);
        // OK in the filter dialog writes the description into filtercondition and the JSON into
        // filtervalue of the same row.
        form.click("filtercondition");
        form.child().filter("filtergridap", QTY_OVER_10).click("btnok");
        assertEquals("建议明细.数量 > 10", form.getValue("filtercondition", row));
        assertTrue(form.operate("save").isSuccess());

        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_balanceinvscheme");
        // Reopening by the saved key checks that the JSON and both conversion rules are stored,
        // not only shown.
        show.setPkId(form.model().getDataEntity().getPkValue());
        FormHost again = Host.openForm(show);
        assertEquals(QTY_OVER_10, again.getValue("filtervalue", 0));
        assertEquals(93L, id(again, "autoputbotp", 0));
        assertEquals(91L, id(again, "demoutputbotp", 0));
    }

    @Test
    void listsAreFilteredByWhatTheyDependOn() {
        FormHost form = Host.openForm("sbs_balanceinvscheme");
        // Without an org the level picker does not open; this raises the first of the three
        // prompts checked at the end.
        assertNull(form.f7("invlevel", -1));
        pick(form, "balanceinvorg", -1, 2L);
        assertThrows(IllegalArgumentException.class, () -> pick(form, "invlevel", -1, 61L));
        form.addRow("orgentryentity");
        // The supply relation picker needs the row's demand org and otherwise raises the second
        // prompt.
        assertNull(form.f7("supplyrelation", 0));
        pick(form, "demandorg", 0, 1L);
        // With demand org 1, relation 72 is not offered but 71 is.
        assertThrows(IllegalArgumentException.class, () -> pick(form, "supplyrelation", 0, 72L));
        pick(form, "supplyrelation", 0, 71L);
        pick(form, "invstrategy", 0, 81L);
        // Changing the demand org clears the relation and strategy picked for the old one.
        form.setValue("demandorg", 2L, 0);
        assertNull(form.getValue("supplyrelation", 0));
        assertNull(form.getValue("invstrategy", 0));
        form.addRow("orgentryentity");
        // Demand org 2, already on row 0, is not offered on row 1.
        assertThrows(IllegalArgumentException.class, () -> pick(form, "demandorg", 1, 2L));
        pick(form, "demandorg", 1, 1L);

        // With org 2 picked, models 42 and 43 are not offered for demand and 41 is not offered for
        // supply; dimension 52 is refused too.
        assertThrows(IllegalArgumentException.class, () -> pick(form, "demandmodel", -1, 42L));
        assertThrows(IllegalArgumentException.class, () -> pick(form, "demandmodel", -1, 43L));
        assertThrows(IllegalArgumentException.class, () -> pick(form, "supplymodel", -1, 41L));
        assertThrows(IllegalArgumentException.class, () -> pick(form, "mappingdimen", -1, 52L));
        pick(form, "demandmodel", -1, 41L);
        // Rules are listed per source row: 92 is refused on row 0 and 91 on row 1.
        assertThrows(IllegalArgumentException.class, () -> pick(form, "demoutputbotp", 0, 92L));
        assertThrows(IllegalArgumentException.class, () -> pick(form, "demoutputbotp", 1, 91L));
        form.addRow("autoputparamentry");
        // The auto-put rule picker needs a target bill and raises the third prompt; refused picks
        // throw without adding prompts.
        assertNull(form.f7("autoputbotp", 0));
        assertEquals(Arrays.asList("请录入利库组织。", "请填写组织参数第1行的“需求组织”。", "请先选择“目标单据”。"), form.notifications());
    }

    @Test
    void conditionLandsOnTheRowItWasSetForWhenTheFocusHasMoved() {
        FormHost form = Host.openForm("sbs_balanceinvscheme");
        // Without an output type the filter dialog does not open and only a prompt is raised.
        form.click("filtercondition");
        assertEquals(Arrays.asList("请填写“输出结果类型”。"), form.notifications());
        form.setValue("demoutputtype", "im_balanceinv_advice");
        form.addRow("autoputparamentry");
        form.addRow("autoputparamentry");
        // The dialog is opened from row 0 and focus then moves to row 1 before OK; the result
        // still lands on row 0 because the row index travels with the dialog.
        form.cellClick("autoputparamentry", "filtercondition", 0);
        form.click("filtercondition");
        form.cellClick("autoputparamentry", "filtercondition", 1);
        form.child().filter("filtergridap", QTY_OVER_10).click("btnok");
        assertEquals(QTY_OVER_10, form.getValue("filtervalue", 0));
        assertEquals("建议明细.数量 > 10", form.getValue("filtercondition", 0));
        assertEquals("", form.getValue("filtervalue", 1));
        // Clearing the description also clears the stored JSON.
        form.setValue("filtercondition", "", 0);
        assertEquals("", form.getValue("filtervalue", 0));
    }

    @Test
    void conversionRuleOpensLocked() {
        FormHost form = Host.openForm("sbs_balanceinvscheme");
        pick(form, "demandmodel", -1, 41L);
        pick(form, "demoutputbotp", 0, 91L);
        // Viewing the rule opens botp_convertrule in VIEW status with page id
        // "ruleId_source_target" and the source, target and rule id as custom parameters.
        form.viewDetail("demoutputbotp", 0);
        FormHost rule = form.child();
        FormShowParameter show = rule.view().getFormShowParameter();
        assertEquals(Arrays.asList("botp_convertrule", OperationStatus.VIEW, "91_sm_salorder_im_balanceinv_advice", "sm_salorder",
            "im_balanceinv_advice", 91), Arrays.asList(show.getFormId(), show.getStatus(), show.getPageId(),
            show.getCustomParam("SourceBill"), show.getCustomParam("TargetBill"), show.getCustomParam("ruleId")));
        // In view status an edited name is not kept, and modify and save both fail.
        rule.setValue("name", "changed");
        assertEquals("", rule.getValue("name"));
        assertFalse(rule.operate("modify").isSuccess());
        assertFalse(rule.operate("save").isSuccess());
    }

    @Test
    void modelChangeRebuildsSourceRowsAndKeepsTheirRulesBySource() {
        FormHost form = Host.openForm("sbs_balanceinvscheme");
        pick(form, "demandmodel", -1, 41L);
        pick(form, "demoutputbotp", 0, 91L);
        // After the swap row 0 holds im_saloutbill together with rule 91.
        form.setValue("demandsrc", "im_saloutbill", 0);
        form.setValue("demandsrc", "sm_salorder", 1);
        // Model 42 has only the im_saloutbill source; the rebuilt row gets rule 91 back, matched
        // by its source bill.
        form.setValue("demandmodel", 42L);
        assertEquals(1, form.entry("demandsrcentry").size());
        assertEquals("im_saloutbill", id(form, "demandsrc", 0));
        assertEquals(91L, id(form, "demoutputbotp", 0));
        // Clearing the model clears the output type and removes every source row.
        form.setValue("demandmodel", null);
        assertNull(form.getValue("demoutputtype"));
        assertEquals(0, form.entry("demandsrcentry").size());
    }

    @Test
    void autoPutRowsLockAndClearTheirTargetFields() {
        FormHost form = Host.openForm("sbs_balanceinvscheme");
        int row = form.addRow("autoputparamentry");
        // A new auto-put row has its rule field locked and no operation until autoput is ticked.
        assertFalse(form.isEnabled("autoputbotp", row));
        assertEquals("", form.getValue("targetbillop", row));
        form.setValue("autoput", true, row);
        form.setValue("targetputbill", "im_saloutbill", row);
        form.setValue("autoputbotp", 93L, row);
        // Changing the target bill clears the rule picked for the old target.
        form.setValue("targetputbill", "sm_salorder", row);
        assertNull(form.getValue("autoputbotp", row));
        // Unticking auto-audit unticks autoput, clears the target and operation and locks the
        // target again.
        form.setValue("autoaudittarget", false, row);
        assertEquals(Boolean.FALSE, form.getValue("autoput", row));
        assertNull(form.getValue("targetputbill", row));
        assertEquals("", form.getValue("targetbillop", row));
        assertFalse(form.isEnabled("targetputbill", row));
        form.addRow("autoputparamentry");
        form.setValue("autoput", true, 1);
        // Row 1 is saved ticked with no target; on reload each row's lock follows its autoput
        // flag, locked on row 0 and open on row 1.
        assertTrue(form.operate("save").isSuccess());

        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_balanceinvscheme");
        show.setPkId(form.model().getDataEntity().getPkValue());
        FormHost again = Host.openForm(show);
        assertEquals(Arrays.asList(false, true), Arrays.asList(again.isEnabled("autoputbotp", 0), again.isEnabled("autoputbotp", 1)));
    }

    @Test
    void fieldPickersLeaveOutFieldsInUse() {
        FormHost form = Host.openForm("sbs_balanceinvscheme");
        form.addRow("dempriorityentry");
        form.setValue("demandentity", null, 0);
        // With no demand entity on the row the field picker throws KDBizException instead of
        // opening.
        assertThrows(KDBizException.class, () -> form.click("entrydemandname"));
        form.setValue("demandentity", "balanceinv_demandbill", 0);
        pickField(form, "entrydemandname", "qty");
        form.addRow("dempriorityentry");
        // The second row's tree lacks qty, already used on row 0, and has no billhead node, so
        // picking billhead leaves the logo empty.
        TreeNode tree = pickField(form, "entrydemandname", "billhead");
        assertNull(tree.getTreeNode("billhead"));
        assertNull(tree.getTreeNode("qty"));
        assertEquals("", form.getValue("entrydemandlogo", 1));
        // Clearing the name clears its key as well.
        form.setValue("entrydemandname", "", 0);
        assertEquals("", form.getValue("entrydemandlogo", 0));

        pick(form, "mappingdimen", -1, 51L);
        form.addRow("matchentry");
        // A demand-side pick also fills the supply key; qty is not offered in this tree.
        tree = pickField(form, "demandfield", "warehouse");
        assertEquals("entryentity.warehouse", form.getValue("supplyfieldkey", 0));
        assertNull(tree.getTreeNode("qty"));
        form.addRow("matchentry");
        // The second match row's tree drops warehouse, already matched, but still offers invtype.
        tree = pickField(form, "demandfield", "entryentity");
        assertNull(tree.getTreeNode("warehouse"));
        assertEquals("invtype", tree.getTreeNode("invtype").getId());
        // Clearing the mapping dimension removes every match row.
        form.setValue("mappingdimen", null);
        assertEquals(0, form.entry("matchentry").size());
    }
}
