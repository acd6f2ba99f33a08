// Stand-in of the platform's ExportSheetStyle: the cell styles of an export workbook.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final CellStyle headStyle;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        headStyle = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        headStyle.setFont(bold);
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }
}
