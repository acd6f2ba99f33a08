// Stand-in of the platform's ExportWriter: writes an export sheet in the layout of an import template:
// row 1 "<name>#<form>", row 2 the column captions, row 3 the field keys, row 4 the template's note row (blank: the
// metadata gives no notes), then one row per record.
package kd.bos.web.actions.export;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportWriter {
    /** Writes the template's header rows, note row included; nothing without a format. */
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        if (format == null) {
            return;
        }
        sheet.createRow(0).createCell(0).setCellValue(format.getName() + "#" + format.getFormId());
        writeRow(sheet.createRow(1), format.getCaptions(), styles);
        writeRow(sheet.createRow(2), format.getKeys(), styles);
        writeRow(sheet.createRow(3), Collections.nCopies(format.getKeys().size(), ""), styles);
    }

    private static void writeRow(Row row, List<String> values, ExportSheetStyle styles) {
        for (int i = 0; i < values.size(); i++) {
            row.createCell(i).setCellValue(values.get(i));
            row.getCell(i).setCellStyle(styles.getHeadStyle());
        }
    }

    /** Writes one record's values under the format's keys at rowIndex; gives the number of rows used. */
    public static int writeData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, JSONObject data, int rowIndex,
            ExportWriterFormat format, boolean withEntry, String fileName, boolean isExportAll) {
        Row row = sheet.createRow(rowIndex);
        List<String> keys = format.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Object value = data.get(keys.get(i));
            row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
        }
        return 1;
    }
}
