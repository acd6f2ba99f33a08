/*
 * Drives serial entry for a sales delivery line: the relation form opened from the bill, its
 * batch-generate and select dialogs, export, save and clear, and the two dialogs opened on their
 * own. openRelation opens the bill first and shows the relation form from it, passing the bill,
 * line, material, quantity and inventory org as parameters; the quantity bounds what the generate
 * dialog proposes. Serials come from the fixture's serial files and from the material's numbering
 * rule.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.scmc.sbs.common.consts.SNMainFileStatusAssistantConsts;

/** Entering the serials of a bill line (sbs_billsnrelation) with its generate and select dialogs, through the form host. */
class SNFormsTest {
    /**
     * Ids of the fixture's delivery bill, its line and the relation saved for that line.
     */
    private static final long BILL = 1000000000001L;
    private static final long LINE = 1000000000002L;
    private static final long RELATION = 1000000000010L;

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/snforms.json");
    }

    /** The sales delivery bill, then the serial entry form of its line, opened from it (on the saved relation, or new). */
    private static FormHost openRelation(Long pk, int qty) {
        FormShowParameter b = new FormShowParameter();
        b.setFormId("im_saloutbill");
        b.setPkId(BILL);
        FormHost bill = Host.openForm(b);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sbs_billsnrelation");
        p.setPkId(pk);
        p.setCustomParam("billid", BILL);
        p.setCustomParam("billtype", "im_saloutbill");
        p.setCustomParam("entrykey", "billentry");
        p.setCustomParam("entryid", LINE);
        p.setCustomParam("material", 21L);
        p.setCustomParam("qty", qty);
        p.setCustomParam("invorg", 1L);
        // The relation form is shown from the bill's view, so it is the bill's child; a null pk
        // opens a new relation.
        bill.view().showForm(p);
        return bill.child();
    }

    private static List<String> serials(FormHost form) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : form.entry("entryentity")) {
            list.add(row.getString("snnumber"));
        }
        return list;
    }

    @Test
    void entersTheSerialsOfABillLine() throws Exception {
        // The saved relation holds SN0009 and SN0008; row 0's serial and IMEI are locked and row 1
        // is editable.
        FormHost rel = openRelation(RELATION, 5);
        assertEquals(Arrays.asList("SN0009", "SN0008"), serials(rel));
        assertFalse(rel.isEnabled("snnumber#0"));
        assertFalse(rel.isEnabled("imei#0"));
        assertTrue(rel.isEnabled("snnumber#1"));
        // The entered serial is trimmed of both the ideographic space and plain spaces.
        rel.setValue("snnumber", "\u3000 SN0007 ", 1);
        assertEquals("SN0007", rel.getValue("snnumber", 1));
        // Row 0 is locked, so deleting it leaves both rows, as the list after generating shows
        // with SN0009 still first.
        rel.model().deleteEntryRows("entryentity", new int[] {0});
        assertEquals(2, rel.entry("entryentity").size());

        // The dialog proposes 3, the line quantity 5 less the 2 rows; asking for 2 appends SN0001
        // and SN0002 from the rule.
        rel.operate("batchgenerate");
        FormHost gen = rel.child();
        assertEquals(3, gen.getValue("qty"));
        gen.setValue("qty", 2).click("btnok");
        assertEquals(Arrays.asList("SN0009", "SN0007", "SN0001", "SN0002"), serials(rel));

        rel.operate("selectsn");
        // One serial picked from the query is appended as the fifth row (index 4) with its IMEI
        // and serial-file id 71, and its IMEI is locked there.
        rel.child().click("query").selectRows("entryentity", 0).click("confirm");
        DynamicObject picked = rel.entry("entryentity").get(4);
        assertEquals("SN0001", picked.getString("snnumber"));
        assertEquals("IMEI-1", picked.getString("imei"));
        assertEquals(71L, picked.getLong("snmainfileid_id"));
        assertFalse(rel.isEnabled("imei#4"));

        rel.operate("export");
        // The download notification gives a temp-file-cache key after "download " (9 characters);
        // the workbook is read straight from the cache.
        String url = rel.notifications().stream().filter(n -> n.startsWith("download ")).findFirst().get().substring(9);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // Zero-based row 2 holds the identifiers; zero-based row 8 is the fifth serial, the
            // one picked.
            assertEquals("serialnumber", sheet.getRow(2).getCell(0).getStringCellValue());
            // row 4 is the template's note row; the five serials follow
            assertEquals("SN0001", sheet.getRow(8).getCell(0).getStringCellValue());
        }

        // A blank row is added before save, yet the table still holds five serials for the
        // relation, so the blank row is not stored.
        rel.addRow("entryentity");
        assertTrue(rel.operate("save").isSuccess());
        assertEquals(5, Store.get().select("select fsnnumber from T_SBS_BILLSQNRELATION_E where fid = ?", RELATION).size());

        // Clear asks first: Cancel keeps all five rows, Yes empties the entry.
        rel.operate("clear");
        rel.answer(MessageBoxResult.Cancel);
        assertEquals(5, rel.entry("entryentity").size());
        rel.operate("clear");
        rel.answer(MessageBoxResult.Yes);
        assertTrue(rel.entry("entryentity").isEmpty());
    }

    /** Selecting more than a block of 1000 serials fills one row each, no blank rows added. */
    @Test
    void selectsMoreThanABlockWithoutBlankRows() {
        // 1200 serial files, ids 1000 to 2199 and numbers B10000 to B11199, all for material 11 in
        // org 1; the relation's quantity of 2000 leaves room for all of them.
        StringBuilder files = new StringBuilder("{\"bd_snmainfile\": [");
        for (int i = 0; i < 1200; i++) {
            files.append(i == 0 ? "" : ",").append("{\"id\": ").append(1000 + i).append(", \"number\": \"B").append(10000 + i)
                .append("\", \"material\": 11, \"invorg\": 1, \"snstatus\": \"B\", \"masterfiletype\": 51}");
        }
        Host.load(files.append("]}").toString());
        FormHost rel = openRelation(null, 2000);
        rel.operate("selectsn");
        // "B99999" as the upper bound takes in every generated number.
        FormHost sel = rel.child().setValue("snto", "B99999").click("query");
        int[] rows = new int[sel.entry("entryentity").size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        assertEquals(1200, rows.length);
        // All 1200 rows are chosen, more than one block of 1000, and each lands in its own row
        // with no empty serial.
        sel.selectRows("entryentity", rows).click("confirm");
        assertEquals(1200, rel.entry("entryentity").size());
        assertFalse(serials(rel).contains(""));
    }

    @Test
    void generatesByTheMaterialsRule() {
        // Material 21's rule gives the example SN0001 and length 6; clearing the rule puts rule 31
        // back, and rule 32 is not on offer.
        FormHost rel = openRelation(null, 3);
        rel.operate("batchgenerate");
        FormHost gen = rel.child();
        assertEquals("SN0001", gen.getValue("example"));
        assertEquals(6, gen.getValue("length"));
        gen.setValue("snrule", null);
        assertEquals(31L, ((DynamicObject) gen.getValue("snrule")).getPkValue());
        gen.f7("snrule", -1);
        assertThrows(IllegalArgumentException.class, () -> gen.pick(32L));
        gen.click("btnok");
        assertTrue(gen.isClosed());
        // After the rows are emptied, a second run continues with SN0004 rather than restarting at
        // SN0001.
        assertEquals(Arrays.asList("SN0001", "SN0002", "SN0003"), serials(rel));
        rel.model().deleteEntryData("entryentity");
        rel.operate("batchgenerate");
        rel.child().click("btnok");
        assertEquals(Arrays.asList("SN0004", "SN0005", "SN0006"), serials(rel));
    }

    /** The OK checks of the generate dialog, in their order (opened as from the supplement, by material master). */
    @Test
    void okChecksRuleAndQuantity() {
        // Opened as from the supplement with material 11 and quantity 200000; rule 33 gives one
        // notice, then with rule 31 quantities 0 and 100001 are refused and 10001 is accepted,
        // closing the dialog with the size and entry field returned; four notices are counted by
        // then.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sbs_batchcreatesn");
        p.setCustomParam("formId", "sbs_snsupplement");
        p.setCustomParam("material", 11L);
        p.setCustomParam("qty", 200000L);
        FormHost gen = Host.openForm(p);
        gen.f7("snrule", -1);
        gen.pick(33L).click("btnok");
        assertEquals(1, gen.notifications().size());
        gen.f7("snrule", -1);
        gen.pick(31L).setValue("qty", 0).click("btnok");
        gen.setValue("qty", 100001).click("btnok");
        gen.setValue("qty", 10001).click("btnok");
        assertEquals(4, gen.notifications().size());
        assertTrue(gen.isClosed());
        Map<?, ?> back = (Map<?, ?>) gen.returnData();
        assertEquals(10001, back.get("size"));
        assertEquals("billentry", back.get("entryfield"));

        // Material 21 with quantity 5: asking for 6 puts 5 back and the dialog stays open.
        p = new FormShowParameter();
        p.setFormId("sbs_batchcreatesn");
        p.setCustomParam("material", 21L);
        p.setCustomParam("qty", 5);
        gen = Host.openForm(p);
        gen.setValue("qty", 6).click("btnok");
        assertEquals(5, gen.getValue("qty"));
        assertFalse(gen.isClosed());

        // Material 22 gets no default rule, so OK gives one notice and the dialog stays open.
        p.setCustomParam("material", 22L);
        gen = Host.openForm(p).click("btnok");
        assertNull(gen.getValue("snrule"));
        assertEquals(1, gen.notifications().size());
        assertFalse(gen.isClosed());
    }

    @Test
    void selectsExistingSerials() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sbs_selectedsn");
        p.setCustomParam("billid", BILL);
        p.setCustomParam("billtype", "im_saloutbill");
        p.setCustomParam("entrykey", "billentry");
        p.setCustomParam("material", 21L);
        p.setCustomParam("invorg", 1L);
        FormHost sel = Host.openForm(p);
        // The custom grid's tenth column (index 9) has key dim1, the key that carries the IMEI in
        // the returned attributes.
        assertEquals("dim1", sel.view().getCustomControlMetas().stream().findFirst()
            .map(m -> ((List<Map<String, Object>>) m.get("columns")).get(9).get("key")).get());
        sel.f7("snstatushead", -1);
        // An out-of-inventory status cannot be picked for the status filter.
        assertThrows(IllegalArgumentException.class, () -> sel.pick(SNMainFileStatusAssistantConsts.SN_STATUS_OUT_INV_ID));

        sel.click("query");
        assertEquals(Arrays.asList("SN0001", "SN0002"), column(sel));
        // "from" is trimmed and acts as a lower bound, "to" as an upper bound.
        sel.setValue("snfrom", " SN0002 ").click("query");
        assertEquals(Arrays.asList("SN0002"), column(sel));
        sel.setValue("snfrom", "").setValue("snto", "SN0001").click("query");
        assertEquals(Arrays.asList("SN0001"), column(sel));
        // A second serial in "to" is dropped; several in "from" have their spaces reduced to one
        // each, with one trailing, and "to" is locked.
        sel.setValue("snto", "SN0001 SN0002");
        assertEquals("SN0001", sel.getValue("snto"));
        sel.setValue("snfrom", "A1   A2");
        assertEquals("A1 A2 ", sel.getValue("snfrom"));
        assertFalse(sel.isEnabled("snto"));
        sel.setValue("snfrom", "");
        sel.f7("snstatushead", -1);
        // Filtering by the in-inventory status leaves only SN0001.
        sel.pick(SNMainFileStatusAssistantConsts.SN_STATUS_IN_INV_ID).click("query");
        assertEquals(Arrays.asList("SN0001"), column(sel));

        // Confirm with nothing selected throws; with a row selected, the result maps each chosen
        // serial to its attributes, and the unchosen SN0002 is absent.
        assertThrows(KDBizException.class, () -> sel.click("confirm"));
        sel.selectRows("entryentity", 0).click("confirm");
        Map<?, ?> attrs = (Map<?, ?>) ((Map<?, ?>) sel.returnData()).get("SN0001");
        assertEquals(1L, attrs.get("invorg"));
        assertEquals(71L, attrs.get("snmainfileid"));
        assertEquals("IMEI-1", attrs.get("dim1"));
        assertNull(((Map<?, ?>) sel.returnData()).get("SN0002"));

        // Adding warehouse 91 still finds SN0001; lot L9 then finds nothing.
        p.setCustomParam("curwarehous", 91L);
        FormHost inWarehouse = Host.openForm(p).click("query");
        assertEquals(Arrays.asList("SN0001"), column(inWarehouse));
        inWarehouse.setValue("lotnumberhead", "L9").click("query");
        assertTrue(column(inWarehouse).isEmpty());
    }

    private static List<String> column(FormHost sel) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : sel.entry("entryentity")) {
            list.add(row.getString("serialnum"));
        }
        return list;
    }

    /** Several space-separated serials in "from" are each matched, not taken as one lower bound. */
    @Test
    void selectsTheListedSerials() {
        // "SN0002 SN0001" yields both serials, listed SN0001 first, rather than everything from
        // SN0002 up.
        FormHost rel = openRelation(null, 5);
        rel.operate("selectsn");
        FormHost sel = rel.child().setValue("snfrom", "SN0002 SN0001").click("query");
        assertEquals(Arrays.asList("SN0001", "SN0002"), column(sel));
    }
}
