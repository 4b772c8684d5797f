/*
 * Builds small POI workbooks in memory and checks two ExecPoiUtils calls. fieldModify rewrites the
 * numeric second counts under a named header as hour/minute/second text. checkTitle tells a merged
 * title row in row 0 from a plain header row.
 */
package ysq.rpac.rpamc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import ysq.rpac.rpamc.common.utils.ExecPoiUtils;

/** The duration columns of an exported job workbook become readable text. */
class ExportDurationTest {

    @Test
    void durationColumnsAreRewrittenBelowTheirHeader() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("任务编号");
            header.createCell(1).setCellValue("运行时长");
            header.createCell(2).setCellValue("等待时长");
            Row row = sheet.createRow(1);
            // Column 0 holds the same digits as text under a header that is never passed to
            // fieldModify, so the last assertion shows that unnamed columns stay as they were.
            row.createCell(0).setCellValue("3605");
            row.createCell(1).setCellValue(3605);
            row.createCell(2).setCellValue(65);
            // Row 0 is a plain header with no merged region, so checkTitle must be false here.
            assertFalse(ExecPoiUtils.checkTitle(sheet));
            ExecPoiUtils.fieldModify(wb, sheet, "运行时长", 1);
            ExecPoiUtils.fieldModify(wb, sheet, "等待时长", 1);
            // 3605 seconds is 1 hour, 0 minutes and 5 seconds, and 65 seconds is 1 minute and 5
            // seconds. The two headers expect different formats: the first drops the zero part,
            // while the second pads every part to two digits.
            assertEquals("1小时5秒", row.getCell(1).getStringCellValue());
            assertEquals("00小时01分05秒", row.getCell(2).getStringCellValue());
            assertEquals("3605", row.getCell(0).getStringCellValue());
        }
    }

    @Test
    void aMergedTitleRowIsSeen() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("任务列表");
            // One merged region over columns 0 to 3 of row 0 is all that is set up, and it is
            // enough for checkTitle to report a title row.
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 3));
            assertTrue(ExecPoiUtils.checkTitle(sheet));
        }
    }
}
