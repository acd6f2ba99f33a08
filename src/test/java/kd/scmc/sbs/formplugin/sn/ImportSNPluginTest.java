/*
 * Checks the serial import form by building Excel files in its template layout with POI, uploading
 * them and pressing OK, which writes serials into sbs_billsnrelation records either for the one
 * bill line passed in the parameters or, in whole-bill mode, for each receipt line named by a
 * line-number column. Every test resets the host and reloads the same fixture, since imports write
 * into it. The file helpers put four header rows before the data: the template cell, captions,
 * field identifiers and a note row; the checks on row numbers, repeats, lengths and formats all
 * depend on that layout.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The serial import form (sbs_importsn) with its plug-in ImportSNPlugin, through the form host. */
class ImportSNPluginTest {
    /**
     * The first cell of a template file: a caption, a '#', then the template form id; a first cell
     * without the '#' part is refused as a wrong format in fileChecks. BILL_TPL is the whole-bill
     * template, whose files also carry a line-number column.
     */
    private static final String LINE_TPL = "序列号#im_serialnumimpttpl";
    private static final String BILL_TPL = "整单序列号#im_serialnuminptnew";

    /**
     * Runs before each test so that relations written by one import do not show up in the next.
     */
    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/snimport.json");
    }

    /** An Excel file of these rows (null cells left out), made with POI; gives its path. */
    static String xlsx(String[]... rows) {
        File file;
        try {
            // The temp file is created first and POI writes into it; deleteOnExit removes it when
            // the JVM ends, and IOExceptions are rethrown unchecked so callers need no throws
            // clause.
            file = File.createTempFile("serials", ".xlsx");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.deleteOnExit();
        // Both resources close when the block ends, the stream before the workbook, after write
        // has put the whole workbook into the file.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    // A null leaves no cell at all, which is how a row without a serial and the
                    // old format's blank first column are made.
                    if (rows[i][j] != null) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            wb.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }

    /** A file of the single-line template (new format: row 4 is the template's note) with these serial rows. */
    static String lineFile(String[]... serials) {
        // Rows 1 to 4 are the template cell, captions, identifiers and the note row, so serials
        // start at spreadsheet row 5; lineFile({"SN301"}, {"SN302"}) puts SN301 on row 5 and SN302
        // on row 6.
        List<String[]> rows = new ArrayList<>(List.of(new String[] {LINE_TPL}, new String[] {"序列号", "备注"},
            new String[] {"serialnumber", "serialcomment"}, new String[] {"必录"}));
        rows.addAll(List.of(serials));
        return xlsx(rows.toArray(new String[0][]));
    }

    /** The import opened from line 1021 of purchase receipt 102, as the receipt does. */
    private static FormHost openFromLine(Long relationId, int qty) {
        // A mutable copy, as Map.of is immutable and the relation id may be added; qty is the line
        // quantity the serial count may not exceed.
        Map<String, Object> params = new HashMap<>(Map.of("formId", "im_purinbill", "billtype", "im_purinbill",
            "billid", 102L, "entrykey", "billentry", "entryid", 1021L, "material", 21L, "qty", qty, "invorg", 1L));
        if (relationId != null) {
            params.put("billsnrelationid", relationId);
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_importsn");
        show.setCustomParams(params);
        return Host.openForm(show);
    }

    private static List<String> serials(DynamicObject relation) {
        List<String> list = new ArrayList<>();
        // Each row becomes "seq:serial", so the order and the numbering are checked in one
        // comparison.
        relation.getDynamicObjectCollection("entryentity").forEach(r -> list.add(r.getInt("seq") + ":" + r.getString("snnumber")));
        return list;
    }

    @Test
    void templateDownloads() {
        FormHost form = Host.openForm("sbs_importsn");
        // The first click uses the form's default mode and gives the single-line template link;
        // after isimportline is turned off the second click gives the whole-bill one, so
        // notifications 0 and 1 follow the click order.
        form.click("downloadtpl");
        form.setValue("isimportline", false).click("downloadtpl");
        String line = form.notifications().get(0);
        String bill = form.notifications().get(1);
        assertTrue(line.startsWith("download http://localhost/ierp/form/export.do?templateid=802615422636752896&formid=im_serialnumimpttpl&"), line);
        assertTrue(line.contains("&filename=%E5%BC%95%E5%85%A5%E6%A8%A1%E6%9D%BF_%E5%BA%8F%E5%88%97%E5%8F%B7_"), line);
        assertTrue(bill.contains("templateid=1574724221253198848&formid=im_serialnuminptnew&"), bill);
    }

    @Test
    void importsOneLineIntoANewRelation() {
        // Two serials on a line of quantity 2: the count is at its limit and still allowed.
        FormHost form = openFromLine(null, 2);
        form.upload("uploaddata", lineFile(new String[] {"SN301", "first"}, new String[] {"SN302"}));
        form.click("btnok");
        assertTrue(form.isClosed());
        assertEquals("序列号导入成功。", form.returnData());
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("sbs_billsnrelation",
            "id,billtype,entryid,material,qty,entryentity.snnumber", new QFilter[] {
                new QFilter("entryid", "=", 1021L).and("id", "!=", 9000000001L)});
        assertEquals(List.of("1:SN301", "2:SN302"), serials(relation));
        assertEquals(21L, relation.getLong("material_id"));
        DynamicObject first = relation.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("first", first.getString("remark"));
        // The first row carries handle status "A" and inventory org 1 from the invorg parameter,
        // alongside the note from the file's second column.
        assertEquals("A", first.getString("handlestatus"));
        assertEquals(1L, first.getLong("invorg_id"));
    }

    @Test
    void appendsToTheLinesRelationAfterItsLastSeq() {
        // Relation 9000000001 already holds SN201 as seq 1, so the two new serials get seq 2 and 3
        // instead of restarting at 1; quantity 5 leaves room for all three.
        FormHost form = openFromLine(9000000001L, 5);
        form.upload("uploaddata", lineFile(new String[] {"SN301"}, new String[] {"SN302"}));
        form.click("btnok");
        assertEquals("序列号导入成功。", form.returnData());
        assertEquals(List.of("1:SN201", "2:SN301", "3:SN302"), serials(BusinessDataServiceHelper.loadSingle(9000000001L, "sbs_billsnrelation")));
    }

    @Test
    void importsWholeTheSerialListTheLineExported() throws IOException {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_billsnrelation");
        show.setCustomParams(new HashMap<>(Map.of("billid", 102L, "billtype", "im_purinbill", "entrykey", "billentry",
            "entryid", 1021L, "material", 21L, "qty", 2, "invorg", 1L)));
        FormHost relation = Host.openForm(show);
        relation.setValue("snnumber", "OLD-1", relation.addRow("entryentity"));
        relation.setValue("snnumber", "OLD-2", relation.addRow("entryentity"));
        relation.operate("export");
        // The notification reads "download " followed by a temp-file-cache key, which is read back
        // into a real file for upload.
        String url = relation.notifications().get(0).substring("download ".length());
        File file = File.createTempFile("exported", ".xlsx");
        file.deleteOnExit();
        Files.write(file.toPath(), CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes());

        FormHost form = openFromLine(null, 2);
        form.upload("uploaddata", file.getPath()).click("btnok");
        assertEquals("序列号导入成功。", form.returnData());
        assertEquals(List.of("1:OLD-1", "2:OLD-2"), serials(BusinessDataServiceHelper.loadSingle("sbs_billsnrelation", "id",
            new QFilter("entryid", "=", 1021L).and("id", "!=", 9000000001L).toArray())));
    }

    @Test
    void refusesMoreSerialsThanTheLineQtyOrNone() {
        // OK before any upload gives the empty-data notice; two serials against quantity 1 give
        // the count notice, and the form stays open after both.
        FormHost form = openFromLine(null, 1);
        form.click("btnok");
        form.upload("uploaddata", lineFile(new String[] {"SN301"}, new String[] {"SN302"}));
        form.click("btnok");
        assertEquals(List.of("导入的序列号信息为空，请上传数据文件后操作。", "序列号数量[2]应小于或等于物料数量[1]。"), form.notifications());
        assertFalse(form.isClosed());
    }

    /** The import opened from purchase receipt 102 (lines 1021: serials enabled, 1022: not), importing the whole bill. */
    private static FormHost openFromBill(String[]... serials) {
        // Unlike openFromLine, the parameters carry no bill id, line or material; the receipt is
        // opened first and the import is opened from it, with line mode off and whole-bill mode
        // on.
        FormShowParameter bill = new FormShowParameter();
        bill.setFormId("im_purinbill");
        bill.setPkId(102L);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_importsn");
        show.setCustomParams(new HashMap<>(Map.of("formId", "im_purinbill", "billtype", "im_purinbill", "entrykey", "billentry")));
        FormHost form = Host.openForm(bill).open(show).setValue("isimportline", false).setValue("isimportbill", true);
        // The whole-bill header rows add a third column, materiallineno, so each data row is
        // serial, note, line number.
        List<String[]> rows = new ArrayList<>(List.of(new String[] {BILL_TPL}, new String[] {"序列号", "备注", "行号"},
            new String[] {"serialnumber", "serialcomment", "materiallineno"}, new String[] {"必录"}));
        rows.addAll(List.of(serials));
        return form.upload("uploaddata", xlsx(rows.toArray(new String[0][])));
    }

    @Test
    void importsTheWholeBillByLineNumber() {
        FormHost form = openFromBill(new String[] {"SN301", "a", "1"}, new String[] {"SN302", null, "1"});
        form.click("btnok");
        assertEquals("序列号导入成功。", form.returnData());
        assertEquals(List.of("1:SN201", "2:SN301", "3:SN302"), serials(BusinessDataServiceHelper.loadSingle(9000000001L, "sbs_billsnrelation")));
        DynamicObject other = BusinessDataServiceHelper.loadSingle("sbs_billsnrelation", "id,entrykey,billid",
            new QFilter("entryid", "=", 1022L).toArray());
        assertEquals("billentry", other.getString("entrykey"));
    }

    @Test
    void refusesWholeBillSerialsOfLinesWithoutSerialsOrWithoutLineNumber() {
        FormHost form = openFromBill(new String[] {"SN301", null, "1"}, new String[] {"SN302", null, "2"});
        KDBizException e = assertThrows(KDBizException.class, () -> form.click("btnok"));
        assertEquals("第2行物料为空或未启用序列号，不能导入序列号。", e.getMessage());
        FormHost noLine = openFromBill(new String[] {"SN301", null, "1"}, new String[] {"SN302"});
        assertThrows(KDBizException.class, () -> noLine.click("btnok"));
        // The fixture relation still has its one row, so neither failed OK wrote the valid line-1
        // serial.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(9000000001L, "sbs_billsnrelation").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void fileChecks() {
        FormHost form = openFromLine(null, 9);
        // Row 4 of the new format is the template's note; a repeat is kept once and reported; long texts are cut.
        form.upload("uploaddata", lineFile(new String[] {"SN301", "n".repeat(300)}, new String[] {"SN301", "again"},
            new String[] {"S".repeat(120)}, new String[] {null, "no serial"}));
        // The repeated SN301 is on spreadsheet row 6, after the four header rows and the first
        // SN301 on row 5.
        assertEquals(List.of("第6行序列号SN301,在导入文件中重复，重复的序列号只导入一次。"), form.notifications());
        // Two rows remain, SN301 once and the long serial, as the row with no serial is dropped;
        // the 300-character note is cut to 255 and the 120-character serial to 100.
        assertEquals(2, form.entry("entryentity").size());
        assertEquals(255, form.getValue("note", 0).toString().length());
        assertEquals("S".repeat(100), form.getValue("sn", 1));
        // The old format (a '#' in the first identifier) has serials from row 4 on.
        FormHost old = openFromLine(null, 9);
        // Here the identifier row starts with "serialnumber#1" and has "serialnumber" in its
        // second column, so SN401, in the second column of row 4, is read as the serial.
        old.upload("uploaddata", xlsx(new String[] {LINE_TPL}, new String[] {"序列号", "备注"},
            new String[] {"serialnumber#1", "serialnumber", "serialcomment"}, new String[] {null, "SN401"}));
        assertEquals("SN401", old.getValue("sn", 0));
        // A file without data rows.
        FormHost empty = openFromLine(null, 9);
        // lineFile() with no serials gives only header rows, which the upload reports as missing
        // data.
        empty.upload("uploaddata", lineFile());
        assertEquals(List.of("请上传数据文件后操作。"), empty.notifications());
        // Template errors: no form id in row 1, an identifier missing, the whole-bill template without line numbers.
        for (String file : new String[] {xlsx(new String[] {"序列号"}), xlsx(new String[] {LINE_TPL}, new String[] {"序列号"},
                new String[] {"serialnumber"}), xlsx(new String[] {BILL_TPL}, new String[] {"序列号", "备注"},
                new String[] {"serialnumber", "serialcomment"})}) {
            // The refusal comes from upload itself, so a bad template is caught when the file is
            // read, before OK.
            KDBizException e = assertThrows(KDBizException.class, () -> openFromLine(null, 9).upload("uploaddata", file));
            assertEquals("序列号的导入模板格式错误，请下载正确的模板重新导入。", e.getMessage());
        }
    }
}
