/*
 * Opens the balance-org operation parameter editor for the supply-policy entity with a saved
 * parameter, checks the org field choices, and checks that OK requires a choice and returns it as
 * JSON.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.host.Host;

/** The balance-org operation parameter editor (sbs_balanceinvopparam) with BalanceInventorySettingPlugin. */
class BalanceInventorySettingPluginTest {

    @Test
    void orgFieldIsOfferedShownRequiredAndReturned() {
        Host.reset();
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_balanceinvopparam");
        // MetaContext is a list of lists of maps whose Key names the entity; the dropdown is built
        // from that entity's header org fields.
        show.setCustomParam("MetaContext", Collections.singletonList(Collections.singletonList(
            Collections.singletonMap("Key", "sbs_invsupplypolicy"))));
        // The saved parameter JSON preselects demandorgunit, which the dropdown shows at open.
        show.setCustomParam("Parameter", "{\"planorgunitfield\":\"demandorgunit\"}");
        FormHost form = Host.openForm(show);
        List<String> items = new ArrayList<>();
        for (ComboItem item : form.<ComboEdit>control("planorgunitfield").getComboItems()) {
            items.add(item.getValue() + " " + item.getCaption().getLocaleValue());
        }
        assertEquals(List.of("demandorgunit 需求组织"), items);   // org fields of the header only
        assertEquals("demandorgunit", form.getValue("planorgunitfield"));

        // OK with no field raises the prompt and keeps the form open; with a field it closes and
        // returns the same JSON shape it was given.
        form.setValue("planorgunitfield", null).click("btnok");
        assertEquals(List.of("请指定利库组织字段。"), form.notifications());
        assertFalse(form.isClosed());
        form.setValue("planorgunitfield", "demandorgunit").click("btnok");
        assertTrue(form.isClosed());
        assertEquals("{\"planorgunitfield\":\"demandorgunit\"}", form.returnData());
    }
}
