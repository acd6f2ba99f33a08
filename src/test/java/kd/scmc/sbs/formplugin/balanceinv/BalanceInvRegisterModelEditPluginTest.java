/*
 * Drives the register-model form through the form host against fixture records reloaded before
 * each test, checking what the edit plugin does when a saved model opens and when a new one is
 * built. The first test opens saved model 70 in edit status and reads the field-map rows, the
 * filter description and the visibility the plugin derives on load. The second walks a new model
 * from its type through the target entity, a field-map row and a filter condition, then switches
 * the type back. The ids used (70, 63, 64) and the row counts must stay in step with the fixture
 * file.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.scmc.sbs.business.balanceinv.FilterConditionHelper;

/** The register model form (sbs_balanceinvregmodel) with BalanceInvRegisterModelEditPlugin, through the form host. */
class BalanceInvRegisterModelEditPluginTest {
    /**
     * One filter row, base quantity greater than 5, in the JSON shape the condition dialog
     * returns; the description checked later must end with "> 5" because it is built from this
     * value.
     */
    private static final String QTY_FILTER = "{\"filterRow\":[{\"fieldName\":\"billentry.baseqty\",\"compareType\":\">\",\"value\":5}]}";

    /**
     * Reset comes before load so each test starts on a host holding only the fixture records, and
     * counts such as 7 field rows hold whatever order the tests run in.
     */
    @BeforeEach
    void data() {
        Host.reset();
        Host.load("data/balanceinv-forms.json");
    }

    /**
     * Joins signid, signname and datatype of one entry row with single spaces, so one string
     * comparison checks all three cells, e.g. "org" followed by the org caption and its type
     * caption.
     */
    private static String row(FormHost form, int row) {
        return form.getValue("signid", row) + " " + form.getValue("signname", row) + " " + form.getValue("datatype", row);
    }

    @Test
    void savedModelGetsItsDerivedValuesOnLoad() {
        // A primary key with EDIT status takes the plugin's load path for a stored model, not the
        // new-record path.
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_balanceinvregmodel");
        show.setPkId(70L);
        show.setStatus(OperationStatus.EDIT);
        FormHost form = Host.openForm(show);
        assertEquals("org 供应组织 组织", row(form, 0));
        assertEquals("entryentity.qty 数量 数量类型", row(form, 1));
        // The description must equal the translation of the stored filter JSON against
        // im_saloutbill, so it is rebuilt from the value when the form loads.
        assertEquals(FilterConditionHelper.translateJsonString((String) form.getValue("filtervalueds", 0), "im_saloutbill"),
            form.getValue("filterdescds", 0));
        assertTrue(((String) form.getValue("filterdescds", 0)).endsWith("> 0"));
        assertEquals(2, form.entry("entryentityds").size());   // the second row has no field map
        // Filling the derived values on load must not leave the model marked as changed.
        assertFalse(form.model().getDataChanged());
        assertFalse(form.isVisible("outputtype"));   // a supply model
    }

    @Test
    void newModelTypeTargetEntityFieldMapAndCondition() {
        FormHost form = Host.openForm("sbs_balanceinvregmodel");
        // Before a model type is chosen the business-entity picker does not open (f7 gives null,
        // -1 meaning a header field) and the model-type prompt is raised instead.
        assertNull(form.f7("businessentity", -1));
        assertEquals(List.of("请选择模型类型。"), form.notifications());
        // Changing the type raises a confirmation; answering Yes applies type "2", which shows
        // outputtype, hidden for supply model 70.
        form.setValue("modeltype", "2").answer(MessageBoxResult.Yes);
        assertTrue(form.isVisible("outputtype"));
        // For type "2" the entity list is narrowed to a single entity number.
        assertEquals("number = balanceinv_demandbill", String.valueOf(form.f7("businessentity", -1).getListFilterParameter().getFilter()));
        // Picking the entity fills entryentity from its fields, starting with billno and then the
        // org field.
        form.pick("balanceinv_demandbill");
        assertEquals("billno 单据编号 文本类型", row(form, 0));
        assertEquals("org 需求组织 组织", row(form, 1));
        assertTrue(form.entry("entryentity").stream().anyMatch(r -> "entryentity.qty".equals(r.getString("signid"))
            && "数量类型".equals(r.getString("datatype"))));

        int ds = form.addRow("entryentityds");
        // Clicking the condition cell while the row has no field-map code raises a second prompt.
        form.cellClick("entryentityds", "filterdescds", ds);
        assertEquals("请先选择“实体字段映射编码”。", form.notifications().get(1));
        form.f7("billfieldmap", ds);
        // Field map 63 sets the row's source bill to im_saloutbill, the entity the condition is
        // built for.
        form.pick(63L);
        assertEquals("im_saloutbill", ((DynamicObject) form.getValue("srcbillds", ds)).getPkValue());
        // what the condition set-up dialog returns on OK
        Map<String, Object> returned = new HashMap<>();
        returned.put("filter", QTY_FILTER);
        returned.put("number", "im_saloutbill");
        returned.put("row", ds);
        // The plugin is the view's first plugin; calling closedCallBack directly with the dialog's
        // return map and the action id "conditionsetcallback" puts the value on row ds without
        // opening the dialog.
        BalanceInvRegisterModelEditPlugin plugin = (BalanceInvRegisterModelEditPlugin) form.view().getPlugins().get(0);
        plugin.closedCallBack(new ClosedCallBackEvent(form.view(), "conditionsetcallback", returned));
        assertEquals(QTY_FILTER, form.getValue("filtervalueds", ds));
        assertTrue(((String) form.getValue("filterdescds", ds)).endsWith("> 5"));
        form.f7("billfieldmap", ds);
        form.pick(64L);   // another source bill: the filter made for im_saloutbill goes
        // Both the JSON and its description are cleared to empty strings, not null.
        assertEquals("", form.getValue("filtervalueds", ds));
        assertEquals("", form.getValue("filterdescds", ds));

        // Cancel on the confirmation keeps type "2" and leaves all 7 entity field rows in place.
        form.setValue("modeltype", "1").answer(MessageBoxResult.Cancel);
        assertEquals("2", form.getValue("modeltype"));
        assertEquals(7, form.entry("entryentity").size());
        // Yes clears the business entity, empties entryentity, clears the field map on row ds and
        // hides outputtype again.
        form.setValue("modeltype", "1").answer(MessageBoxResult.Yes);
        assertNull(form.getValue("businessentity"));
        assertEquals(0, form.entry("entryentity").size());
        assertNull(form.getValue("billfieldmap", ds));
        assertFalse(form.isVisible("outputtype"));
    }
}
