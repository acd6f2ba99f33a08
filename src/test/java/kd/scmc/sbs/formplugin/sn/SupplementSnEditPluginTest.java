/*
 * Opens the serial supplement form as a child of stock balance 201 on the snimport.json fixture
 * and checks its grid and the dialogs it opens. open passes the balance, org, material, quantity
 * and lot as custom params, and the plug-in derives from that quantity how many serials are still
 * missing. Tests cover importing from a file and saving, deleting and clearing where handled rows
 * must stay, and the quantities handed to the batch-generate and select dialogs.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The serial supplement of a stock balance (sbs_snsupplement) with its plug-in SupplementSnEditPlugin, through the form host. */
class SupplementSnEditPluginTest {
    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/snimport.json");
    }

    /** The supplement of balance 201 (material 11, org 2, quantity qty), opened from the balance; pk to reopen a saved one. */
    private static FormHost open(int qty, Long pk) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_snsupplement");
        // A null pk opens a new supplement; a pk such as 701 reopens a saved one with its rows.
        show.setPkId(pk);
        show.setCustomParams(new HashMap<>(Map.of("formId", "sbs_snsupplement", "billtype", "sbs_snsupplement",
            "invaccid", 201L, "invorg", 2L, "material", 11L, "qty", qty, "lotnum", "L1")));
        FormShowParameter balance = new FormShowParameter();
        balance.setFormId("im_inv_realbalance");
        balance.setPkId(201L);
        // The balance form is opened first and the supplement from it, so the supplement has the
        // balance as its parent.
        return Host.openForm(balance).open(show);
    }

    private static List<String> rows(FormHost form) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : form.entry("entryentity")) {
            list.add(row.getString("sn") + "/" + row.getLong("createorg_id") + (row.getBoolean("ishandle") ? "/handled" : ""));
        }
        return list;
    }

    @Test
    void importsSerialsAndSaves() {
        FormHost form = open(4, null);
        // compareTo ignores scale, unlike BigDecimal.equals, so 1 and 1.00 both pass. With qty 4
        // and one serial already counted, snqty is 1 and supplementqty 4 − 1 = 3.
        assertEquals(0, new BigDecimal(1).compareTo((BigDecimal) form.getValue("snqty")));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) form.getValue("supplementqty")));
        assertEquals(11L, ((DynamicObject) form.getValue("material")).getPkValue());
        form.operate("importsn");
        FormHost imp = form.child();
        // The first line's second column, "held", ends up as row 0's note.
        imp.upload("uploaddata", ImportSNPluginTest.lineFile(new String[] {"SN101", "held"}, new String[] {"SN102"}));
        imp.click("btnok");
        assertTrue(imp.isClosed());
        // SN101 has a main file of org 1; SN102 none, so it takes the supplement's org.
        assertEquals(List.of("SN101/1", "SN102/2"), rows(form));
        assertEquals("held", form.getValue("note", 0));
        form.operate("save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(form.model().getDataEntity().getPkValue(), "sbs_snsupplement");
        assertEquals(201L, saved.getLong("invaccid"));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void deleteRowsAndClearKeepHandledRows() {
        // Reopening saved supplement 701 brings back its handled SN101 row.
        FormHost form = open(4, 701L);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) form.getValue("snqty")));
        int added = form.addRow("entryentity");
        form.setValue("sn", "SN102", added);
        form.addRow("entryentity");
        assertEquals(List.of("SN101/1/handled", "SN102/2", "/2"), rows(form));
        // Rows 0 and 1 are selected, but only SN102 goes; handled SN101 is refused with a message
        // naming it.
        form.selectRows("entryentity", 0, 1).itemClick("advcontoolbarap", "deleterow");
        assertEquals(List.of("SN101/1/handled", "/2"), rows(form));
        assertEquals(List.of("SN101:您选择删除的数据为已关联主档数据，不允许删除。"), form.notifications());
        // Clear asks first: Cancel keeps both rows, Yes removes all but the handled one.
        form.operate("clear");
        form.answer(MessageBoxResult.Cancel);
        assertEquals(2, form.entry("entryentity").size());
        form.operate("clear");
        form.answer(MessageBoxResult.Yes);
        assertEquals(List.of("SN101/1/handled"), rows(form));
    }

    @Test
    void batchGeneratesIntoTheSupplementAndSelectOpensWithItsParams() {
        FormHost form = open(4, null);
        form.operate("batchgenerate");
        FormShowParameter batch = form.child().view().getFormShowParameter();
        assertEquals("sbs_batchcreatesn", batch.getFormId());
        // The dialog gets the missing quantity, 4 − 1 = 3, not the balance's 4.
        assertEquals(3L, ((Number) batch.getCustomParam("qty")).longValue());
        assertEquals(11L, ((Number) batch.getCustomParam("material")).longValue());
        assertEquals("sbs_snsupplement", batch.getCustomParam("formId"));
        form.child().click("btnok");
        assertEquals(List.of("SN0001/2", "SN0002/2", "SN0003/2"), rows(form));
        // The serials in the grid count: the balance's 4 are reached.
        form.operate("batchgenerate");
        assertEquals(List.of("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。"), form.notifications());
        form.operate("selectsn");
        FormShowParameter select = form.child().view().getFormShowParameter();
        assertEquals("sbs_selectedsn", select.getFormId());
        assertEquals("sbs_snsupplement", select.getCustomParam("billtype"));
        // Unlike batch generate, select receives the full balance quantity 4.
        assertEquals(4, ((Number) select.getCustomParam("qty")).intValue());
        // No more to generate when the balance already has its serials.
        FormHost full = open(1, null);
        full.operate("batchgenerate");
        assertEquals(List.of("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。"), full.notifications());
    }
}
