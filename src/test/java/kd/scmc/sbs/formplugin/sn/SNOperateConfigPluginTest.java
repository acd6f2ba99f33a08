/*
 * Opens the operation-parameter editor as the designer would, passing entity metadata and the
 * current parameter JSON as custom params. The entry combo is filled from the metadata and preset
 * from the parameter; OK refuses an empty choice and otherwise returns the choice as JSON and
 * closes.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.host.Host;

/** The operation-parameter editor (sbs_snoperateconfig) with SNOperateConfigPlugin, as the designer opens it. */
class SNOperateConfigPluginTest {

    @Test
    void entryIsChosenFromTheEntitysEntries() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_snoperateconfig");
        // Only the EntryEntity and SubEntryEntity items become combo choices; the bill form and
        // the text field are left out.
        show.setCustomParam("MetaContext", List.of(List.of(Map.of("_Type_", "BillFormAp", "Name", "采购入库单", "Key", "im_purinbill"),
            Map.of("_Type_", "EntryEntity", "Name", "物料明细", "Key", "billentry"),
            Map.of("_Type_", "SubEntryEntity", "Name", "序列号", "Key", "subentryentity"),
            Map.of("_Type_", "TextField", "Name", "批号", "Key", "lotnumber"))));
        // The existing entryid preselects subentryentity in the combo.
        show.setCustomParam("Parameter", "{\"entryid\":\"subentryentity\"}");
        FormHost editor = Host.openForm(show);
        List<ComboItem> items = editor.<ComboEdit>control("operateparam").getComboItems();
        assertEquals("billentry 物料明细, subentryentity 序列号", items.stream()
            .map(i -> i.getValue() + " " + i.getCaption().getLocaleValue()).collect(Collectors.joining(", ")));
        assertEquals("subentryentity", editor.getValue("operateparam"));

        // With no entry chosen, OK shows a prompt and the editor stays open.
        editor.setValue("operateparam", null).click("btnok");
        assertEquals(List.of("请指定操作分录。"), editor.notifications());
        assertFalse(editor.isClosed());
        editor.setValue("operateparam", "billentry").click("btnok");
        assertEquals("{\"entryid\":\"billentry\"}", editor.returnData());
        assertTrue(editor.isClosed());
    }
}
