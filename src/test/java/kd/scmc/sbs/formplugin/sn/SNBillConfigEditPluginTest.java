/*
 * Drives the serial bill configuration form: a source bill and entry are chosen, columns are
 * picked from a field tree opened in a child dialog, the result is saved and reloaded, and the
 * pickers are checked for refusing unsuitable fields. Picking a column fills both its key and its
 * caption field, and changing the source bill or entry clears the columns taken from it. Each test
 * starts from the same fixture.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The serial-number bill configuration (sbs_snbillconfig) with SNBillConfigEditPlugin, through the form host. */
class SNBillConfigEditPluginTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/snconfig.json");
    }

    /** Clicks a column field and picks the node in the field tree it opens. */
    private static void pick(FormHost form, String click, String nodeId) {
        // The click opens the child tree dialog; clicking a node and then OK hands the node back
        // to the field.
        form.click(click);
        form.child().treeNodeClick("tree", nodeId).click("ok");
    }

    private static FormHost newConfig() {
        FormHost form = Host.openForm("sbs_snbillconfig");
        form.setValue("number", "OI2");
        // The source bill is chosen through its F7 at row -1, the header, after which the entry is
        // picked from the tree.
        form.f7("srcbillobj", -1);
        form.pick("im_otherinbill");
        pick(form, "srcbillentry", "billentry");
        return form;
    }

    private static String last(FormHost form) {
        // The newest notification, the one the last action raised.
        return form.notifications().get(form.notifications().size() - 1);
    }

    private static String tree(FormHost form) {
        // The tree dialog gets its fields as a JSON string in the "jsontree" parameter, so
        // checking that string shows which nodes the picker offered.
        return (String) form.child().view().getFormShowParameter().getCustomParams().get("jsontree");
    }

    @Test
    void configuredColumnsAreSavedWithFilterAndDefaultLayout() {
        FormHost form = newConfig();
        List<ComboItem> ops = form.<ComboEdit>control("operate").getComboItems();
        // The operation list is filled from the chosen bill, in the order save, submit, audit.
        assertEquals(List.of("save", "submit", "audit"), ops.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("提交", ops.get(1).getCaption().getLocaleValue());
        assertEquals("物料明细", form.getValue("srcbillentryname"));
        pick(form, "materialcol", "billentry.material");
        pick(form, "invorgcol", "org");
        form.addRow("snmainfentry");
        form.selectRows("snmainfentry", 0);
        pick(form, "snmainfcolno", "comment");
        pick(form, "snmainfsrcbillcolno", "billentry.lotnumber");
        form.addRow("inputsnentity");
        form.selectRows("inputsnentity", 0);
        pick(form, "billsnrelationcolname", "entryentity.remark");
        pick(form, "snmovetrackrelcolname", "remark");
        // Turning updatemainfile on sets updateway to "1"; switching snreqbill on and then off
        // leaves occupymove true.
        form.setValue("updatemainfile", true);
        assertEquals("1", form.getValue("updateway"));
        form.setValue("snreqbill", true).setValue("snreqbill", false);
        assertEquals(true, form.getValue("occupymove"));
        // A filter on billno like "OI%", saved as text in billfilter.
        form.filter("billfiltergrid", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":\"OI%\"}]}");
        assertTrue(form.operate("save").isSuccess());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(form.model().getDataEntity().getPkValue(), "sbs_snbillconfig");
        assertEquals("billentry.material", saved.getString("materialcol"));
        assertTrue(saved.getString("billfilter").contains("OI%"));
        // No enter layout was picked, so the saved config carries sbs_billsnrelation.
        assertEquals("sbs_billsnrelation", saved.getString("enterlayout.id"));
        DynamicObject row = saved.getDynamicObjectCollection("snmainfentry").get(0);
        // The row stores the target key with its caption and the source key with its caption;
        // picking through a "...colno" field fills both.
        assertEquals("comment 备注 billentry.lotnumber 批号", row.getString("snmainfcol") + " " + row.getString("snmainfcolno")
            + " " + row.getString("snmainfsrcbillcol") + " " + row.getString("snmainfsrcbillcolno"));
        assertEquals("remark", saved.getDynamicObjectCollection("inputsnentity").get(0).getString("snmovetrackrelcol"));

        // Changing the source entry empties the material, inventory-org and source-bill columns,
        // but keeps the row's target column "comment".
        form.setValue("srcbillentry", "otherentry");
        assertEquals("", form.getValue("materialcol"));
        assertEquals("", form.getValue("invorgcol"));
        assertEquals("", form.getValue("snmainfsrcbillcol", 0));
        assertEquals("comment", form.getValue("snmainfcol", 0));
        // Typing a caption by hand clears the key it came with; clearing the source bill empties
        // the operations and the filter.
        form.setValue("snmainfcolno", "typed", 0);
        assertEquals("", form.getValue("snmainfcol", 0));
        form.setValue("srcbillobj", null);
        assertTrue(form.<ComboEdit>control("operate").getComboItems().isEmpty());
        assertEquals("", form.getValue("billfilter"));
    }

    @Test
    void loadedConfigShowsStoredNamesFromItsEnterLayout() {
        // Config 71 opens with no notification and no change flag, its captions resolved from its
        // stored enter layout.
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_snbillconfig");
        show.setPkId(71L);
        FormHost form = Host.openForm(show);
        assertEquals("[]", form.notifications().toString());
        assertFalse(form.model().getDataChanged());
        assertEquals("entryentity.warrantyno", form.getValue("billsnrelationcol", 0));
        assertEquals("保修单号", form.getValue("billsnrelationcolname", 0));
        assertEquals("remark", form.getValue("snmovetrackrelcol", 0));
        assertEquals("billentry.lotnumber", form.getValue("snmainfsrcbillcol", 0));

        // Changing the layout asks first; Cancel puts back sbs_billsnrelation_ext and keeps the
        // row, Yes applies it, empties inputsnentity and leaves no cached oldLayout value.
        form.setValue("enterlayout", "sbs_billsnrelation").answer(MessageBoxResult.Cancel);
        assertEquals("sbs_billsnrelation_ext", ((DynamicObject) form.getValue("enterlayout")).getPkValue());
        assertEquals(1, form.entry("inputsnentity").size());
        form.setValue("enterlayout", "sbs_billsnrelation").answer(MessageBoxResult.Yes);
        assertEquals(0, form.entry("inputsnentity").size());
        assertNull(form.cache("oldLayout"));
    }

    @Test
    void pickersRefuseColumnsThatFailTheChecks() {
        FormHost form = newConfig();
        // Each refused pick leaves its field empty and adds one notice, three in all, in the order
        // of the picks.
        pick(form, "materialcol", "billentry.mastermaterial");
        assertEquals("", form.getValue("materialcol"));
        pick(form, "materialmastercol", "billentry.material");
        assertEquals("", form.getValue("materialmastercol"));
        pick(form, "snbaseqtycol", "billentry.linetotal");
        assertEquals("", form.getValue("snbaseqtycol"));
        assertEquals(List.of("字段“物料主档”绑定的业务政策不为物料库存信息，请重新选择。", "字段“物料编码”绑定的业务政策不为物料，请重新选择。",
            "不能选择数据库字段名为空的字段。"), form.notifications());
        // The master-material tree offers billentry.material.masterid, which is accepted; the
        // base-quantity tree leaves out lotnumber.
        form.click("materialmastercol");
        assertTrue(tree(form).contains("\"billentry.material.masterid\""));
        form.child().treeNodeClick("tree", "billentry.material.masterid").click("ok");
        assertEquals("billentry.material.masterid", form.getValue("materialmastercol"));
        form.click("snbaseqtycol");
        assertFalse(tree(form).contains("lotnumber"));
        form.child().close();

        // Row 0 takes "comment", so row 1's tree offers neither it nor "number" nor sndimentity,
        // and forcing "comment" through the tree still leaves the row empty.
        form.addRow("snmainfentry");
        form.selectRows("snmainfentry", 0);
        pick(form, "snmainfcolno", "comment");
        form.addRow("snmainfentry");
        form.selectRows("snmainfentry", 1);
        form.click("snmainfcolno");
        assertFalse(tree(form).contains("\"comment\"") || tree(form).contains("\"number\"") || tree(form).contains("sndimentity"));
        form.child().treeNodeClick("tree", "comment").click("ok");
        assertEquals("", form.getValue("snmainfcol", 1));
        // Row 1 has no target column, so its source picker refuses with a notice; after clicking
        // row 0's cell the source tree lacks baseqty, and picking the entry node itself is
        // refused.
        form.click("snmainfsrcbillcolno");
        assertEquals("当前行目标业务对象实体名称为空，请先选择目标业务对象实体名称。", last(form));
        form.cellClick("snmainfentry", "snmainfsrcbillcolno", 0);
        form.click("snmainfsrcbillcolno");
        assertFalse(tree(form).contains("baseqty"));
        form.child().treeNodeClick("tree", "billentry").click("ok");
        assertEquals("", form.getValue("snmainfsrcbillcol", 0));

        form.addRow("inputsnentity");
        form.selectRows("inputsnentity", 0);
        // With no bill-relation column yet, the track picker refuses, and updatemainfile stays
        // false.
        form.click("snmovetrackrelcolname");
        assertEquals("请先选择单据序列号关联表字段。", last(form));
        form.setValue("updatemainfile", true);
        assertEquals(false, form.getValue("updatemainfile"));
        pick(form, "billsnrelationcolname", "entryentity.remark");
        form.click("billsnrelationcolname");
        // Once the bill-relation column is set, its tree leaves out snnumber and billtype, and the
        // track tree leaves out trackid.
        assertFalse(tree(form).contains("snnumber") || tree(form).contains("billtype"));
        form.child().close();
        form.click("snmovetrackrelcolname");
        assertFalse(tree(form).contains("trackid"));
        form.child().close();
        // With updatemainfile on, an updateway of "2" is turned back to "1".
        form.setValue("updatemainfile", true).setValue("updateway", "2");
        assertEquals("1", form.getValue("updateway"));
    }
}
