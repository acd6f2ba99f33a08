/*
 * Edits a reservation scheme through the host form sbs_reserve_st and checks that what its plug-in
 * saves is what ReserveSchemeHander later reads. Field buttons open the field-tree form as a child
 * that pick drives, lookups go through f7 and then form.pick, and filter grids take JSON
 * conditions. The first test fills every part, saves, reloads the scheme and runs the matching on
 * bill 71, then reopens the saved scheme. The others check that the stock org cannot also be a
 * match row and that changing the requirement bill clears what depends on it.
 */
package kd.scmc.sbs.formlugin.reservation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sbs.business.reservation.ReserveSchemeHander;

/** The reservation scheme form (sbs_reserve_st) with its plug-in ReserveSTEdit, through the form host. */
class ReserveSTEditTest {
    /**
     * Conditions in the grid's JSON form: billno like SO% for the requirement bill, baseqty > 0
     * for stock.
     */
    private static final String BILL_FILTER = "{\"filterRow\":[{\"compareType\":\"like\",\"fieldName\":\"billno\",\"value\":\"SO%\"}]}";
    private static final String STOCK_FILTER = "{\"filterRow\":[{\"compareType\":\">\",\"fieldName\":\"baseqty\",\"value\":0}]}";

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/reservest.json");
    }

    /** Clicks a field picker and, in the field-tree form it opens, picks the node ids (checked when several). */
    private static void pick(FormHost form, String click, String... ids) {
        // One id is clicked and several are checked, following the picker's single and multi
        // modes.
        form.click(click);
        FormHost picker = form.child();
        for (String id : ids) {
            if (ids.length > 1) {
                picker.treeNodeCheck("tree", id, true);
            } else {
                picker.treeNodeClick("tree", id);
            }
        }
        picker.click("ok");
    }

    /**
     * A new scheme numbered RS9 with requirement bill sm_salorder, the start of the last two
     * tests.
     */
    private static FormHost newScheme() {
        FormHost form = Host.openForm("sbs_reserve_st");
        form.setValue("number", "RS9");
        form.f7("requirebill", -1);
        form.pick("sm_salorder");
        return form;
    }

    @Test
    void editedSchemeIsSavedAsTheMatchingReadsIt() {
        FormHost form = Host.openForm("sbs_reserve_st");
        // stockseqap stays hidden until isautoreserve is set below.
        assertFalse(form.isVisible("stockseqap"));
        form.f7("requirebill", -1);
        // The lookup refuses an entity it does not offer, here the picker form itself, and has to
        // be reopened before the next pick.
        assertThrows(IllegalArgumentException.class, () -> form.pick("sbs_colstree_select"));
        form.f7("requirebill", -1);
        form.pick("sm_salorder");
        form.f7("billsetting", -1);
        // Bill setting 52 is refused, and 51 is taken once the lookup is reopened.
        assertThrows(IllegalArgumentException.class, () -> form.pick(52L));
        form.f7("billsetting", -1);
        form.pick(51L);

        // Each header picker stores the picked node id in its matching no field, e.g. org in
        // requirestockorgno.
        pick(form, "requirestockorgname", "org");
        pick(form, "requirestockdatename", "bizdate");
        // The new match row pairs the stock field baseunit with the bill field billentry.baseunit.
        form.addRow("stockmatchentry");
        pick(form, "invaccountname", "baseunit");
        pick(form, "requirebillmatchname", "billentry.baseunit");
        // The first sort pick adds lotnum and material.number; the second pick of lotnum adds
        // nothing, as stockseq and the reopened form show.
        form.itemClick("sortentrytool", "addsortcols");
        form.child().treeNodeCheck("tree", "lotnum", true).treeNodeCheck("tree", "material.number", true).click("ok");
        form.itemClick("sortentrytool", "addsortcols");
        form.child().treeNodeCheck("tree", "lotnum", true).click("ok");
        // Sort type A on row 0 is read back in the reopened form.
        form.setValue("sorttype", "A", 0);
        form.setValue("isautoreserve", true);
        assertTrue(form.isVisible("stockseqap") && form.isVisible("autoreservemsg"));
        form.filter("reservefilterinfo", BILL_FILTER).filter("stockfilterinfo", STOCK_FILTER);
        // Save has to succeed before the stored columns are read back.
        assertTrue(form.operate("save").isSuccess());

        Object id = form.model().getDataEntity().getPkValue();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "sbs_reserve_st");
        assertEquals("org", scheme.getString("requirestockorgno"));
        assertEquals("bizdate", scheme.getString("requirestockdateno"));
        assertEquals(BILL_FILTER, scheme.getString("reservefilter"));
        assertEquals(STOCK_FILTER, scheme.getString("stockfilter"));
        // stockmatch and stockseq are stored as JSON maps whose lists are keyed by the no fields
        // of their entry rows.
        assertEquals(Arrays.asList("billentry.baseunit"), SerializationUtils.fromJsonString(scheme.getString("stockmatch"),
            Map.class).get("requirebillmatchno"));
        assertEquals(Arrays.asList("lotnum", "material.number"), SerializationUtils.fromJsonString(scheme.getString("stockseq"),
            Map.class).get("stocksortno"));
        // org 1, same base unit, baseqty > 0, by lot ascending
        Map<Object, List<Object>> expected = new HashMap<>();
        expected.put(72L, Arrays.asList(82L, 81L));
        expected.put(73L, Arrays.asList(83L));
        // Entry 72 gets stocks 82 and 81 and entry 73 gets 83; no other entry of bill 71 appears
        // in the map.
        assertEquals(expected, new ReserveSchemeHander(scheme, 71L).matchInvStock());

        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_reserve_st");
        // Opening by pk id shows the saved scheme, so its entry rows, the stock filter grid and
        // the sequence panel come from the stored values.
        show.setPkId(id);
        FormHost again = Host.openForm(show);
        assertEquals("billentry.baseunit", again.getValue("requirebillmatchno", 0));
        assertEquals(Arrays.asList("lotnum", "A"), Arrays.asList(again.getValue("stocksortno", 0), again.getValue("sorttype", 0)));
        assertEquals(STOCK_FILTER, SerializationUtils.toJsonString(
            again.<FilterGrid>control("stockfilterinfo").getFilterGridState().getFilterCondition()));
        assertTrue(again.isVisible("stockseqap"));
    }

    @Test
    void stockMatchPickerRefusesTheStockOrg() {
        FormHost form = newScheme();
        form.addRow("stockmatchentry");
        // org is already the scheme's stock org source, so the pick is refused with a notification
        // and invaccountno stays empty, while lotnum is taken.
        pick(form, "invaccountname", "org");
        assertEquals(Arrays.asList("库存组织在方案信息中已配置，匹配条件不能重复配置。"), form.notifications());
        assertEquals("", form.getValue("invaccountno", 0));
        pick(form, "invaccountname", "lotnum");
        assertEquals("lotnum", form.getValue("invaccountno", 0));
    }

    @Test
    void changingTheRequirementBillClearsWhatDependsOnIt() {
        FormHost form = newScheme();
        form.f7("billsetting", -1);
        form.pick(51L);
        // Here the stock org comes from the entry field billentry.stockorg.
        pick(form, "requirestockorgname", "billentry.stockorg");
        form.addRow("stockmatchentry");
        pick(form, "requirebillmatchname", "billentry.baseunit");
        form.filter("reservefilterinfo", BILL_FILTER);
        form.itemClick("sortentrytool", "addsortcols");
        form.child().treeNodeCheck("tree", "lotnum", true).click("ok");

        // Switching to sbs_reservation clears the bill setting, the stock org source and the match
        // rows, and points the bill filter grid at the new entity with no rows, while the sort row
        // is kept.
        form.f7("requirebill", -1);
        form.pick("sbs_reservation");
        assertNull(form.getValue("billsetting"));
        assertEquals("", form.getValue("requirestockorgno"));
        assertEquals(0, form.entry("stockmatchentry").size());
        assertEquals(1, form.entry("stocksortentity").size());
        FilterGrid grid = form.control("reservefilterinfo");
        assertEquals("sbs_reservation", grid.getEntityNumber());
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        // The old billno condition is now refused by the grid of the new entity.
        assertThrows(IllegalArgumentException.class, () -> form.filter("reservefilterinfo", BILL_FILTER));
    }
}
