/*
 * Opens the condition set-up dialog the way its openers do, passing entity number, saved filter
 * JSON and row index as custom parameters with a close callback. The test checks that the filter
 * grid is built on that entity and shows the saved condition, and that OK closes the dialog and
 * hands the opener a map of the new filter, the row and the number under the callback's action id.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.Host;

/** The condition set-up dialog (balanceinv_conditionsetup) as its openers open it: number, filter, row. */
class ConditionSetupEditPluginTest {
    private static final String SAVED = "{\"filterRow\":[{\"compareType\":\">\",\"fieldName\":\"entryentity.qty\",\"value\":10}]}";
    /**
     * A different condition from SAVED, so the returned filter can only have come from the grid
     * edit.
     */
    private static final String NEW = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"billno\",\"value\":\"A1\"}]}";

    /**
     * Minimal opener that only stores the last ClosedCallBackEvent it receives, so the test can
     * read what the dialog returned.
     */
    static class Opener extends AbstractFormPlugin {
        ClosedCallBackEvent closed;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            closed = e;
        }
    }

    private static FormHost open(Opener opener, String number) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("balanceinv_conditionsetup");
        show.setCustomParam("number", number);
        show.setCustomParam("filter", SAVED);
        // Row 2 has to come back unchanged in the return map; openers use it to put the result on
        // the right row.
        show.setCustomParam("row", 2);
        // The action id is the one the register-model and scheme plugins match when the result
        // comes back.
        show.setCloseCallBack(new CloseCallBack(opener, "conditionsetcallback"));
        return Host.openForm(show);
    }

    @Test
    void gridShowsTheSavedConditionAndOkReturnsTheNewOneWithRowAndNumber() {
        Opener opener = new Opener();
        FormHost form = open(opener, "im_balanceinv_advice");
        FilterGrid grid = form.control("filtergridap");
        assertEquals("im_balanceinv_advice", grid.getEntityNumber());
        assertTrue(grid.getFilterColumns().stream().anyMatch(c -> "entryentity.qty".equals(c.get("fieldName"))));
        // Compared as strings, so the key order in SAVED must match what the serializer writes.
        assertEquals(SAVED, SerializationUtils.toJsonString(grid.getFilterGridState().getFilterCondition()));

        form.filter("filtergridap", NEW).click("btnok");
        Map<String, Object> expected = new HashMap<>();
        expected.put("filter", NEW);
        expected.put("row", 2);
        expected.put("number", "im_balanceinv_advice");
        // The return map holds exactly filter, row and number; any extra or missing key fails the
        // equality.
        assertEquals(expected, opener.closed.getReturnData());
        assertEquals("conditionsetcallback", opener.closed.getActionId());
        assertTrue(form.isClosed());
    }
}
