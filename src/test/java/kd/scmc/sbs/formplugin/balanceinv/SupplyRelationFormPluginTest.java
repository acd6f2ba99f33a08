/*
 * Drives the supply relation form: a supply order stays with the first row that takes it, the
 * safe-stock flag is set and locked on a row whose supply org equals the demand org and follows
 * that org when it changes, and save refuses two rows with one supply org.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.Host;

/** The supply relation form (sbs_supplyrelation) with SupplyRelationFormPlugin, through the form host. */
class SupplyRelationFormPluginTest {

    @Test
    void supplyOrderAndSafeStockFlagFollowTheRows() {
        Host.reset();
        Host.load("data/balanceinv.json");
        FormHost form = Host.openForm("sbs_supplyrelation").setValue("number", "R1").setValue("demandorgunit", 1L);
        int own = form.addRow("entryentity");
        form.setValue("supplyorgunit", 1L, own).setValue("supplyorder", 1, own);
        int other = form.addRow("entryentity");
        form.setValue("supplyorgunit", 2L, other).setValue("supplyorder", 1, other);
        assertNull(form.getValue("supplyorder", other));   // the order is taken by the first row
        assertEquals(true, form.getValue("issafeinvprovide", own));
        assertFalse(form.isEnabled("issafeinvprovide#0"));

        // With demand org 2 the match moves from row 0 to row 1; "issafeinvprovide#N" names the
        // field on row N.
        form.setValue("demandorgunit", 2L);
        assertEquals(false, form.getValue("issafeinvprovide", own));
        assertTrue(form.isEnabled("issafeinvprovide#0"));
        assertEquals(true, form.getValue("issafeinvprovide", other));
        assertFalse(form.isEnabled("issafeinvprovide#1"));

        form.setValue("supplyorder", 2, other).setValue("supplyorgunit", 1L, other);
        assertEquals(false, form.getValue("issafeinvprovide", other));   // it was forced by the demand org
        // Both rows now have org 1, so save fails, naming them rows 1 and 2.
        assertFalse(form.operate("save").isSuccess());
        assertEquals(List.of("第1行、第2行供应组织相同,不允许重复。"), form.messages());
        form.setValue("supplyorgunit", 2L, other);
        assertTrue(form.operate("save").isSuccess());
    }
}
