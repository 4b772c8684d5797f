package ysq.rpac.rpamc.common.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Post-processing of exported list workbooks.
 */
public class ExecPoiUtils {

    /**
     * Header of the pending-time column, shown like DateUtils.secondToTime; every other duration
     * column is shown like DateUtils.secondToTimeFormat (as the job list does on screen).
     */
    private static final String PENDING_TIME_HEADER = "等待时长";

    /**
     * Row of the column headers when the export has a title block (rows 0 to 2).
     */
    private static final int TITLE_HEADER_ROW = 3;

    private ExecPoiUtils() {
    }

    /**
     * True when the sheet starts with a title block: a merged cell across columns in row 0, or a
     * single filled cell in row 0 above a header row with several filled cells.
     */
    public static boolean checkTitle(Sheet sheet) {
        if (sheet == null) {
            return false;
        }
        // A merge counts as a title only when it starts in row 0 and spans more than one column. A
        // merge that covers rows in a single column does not count.
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            if (region.getFirstRow() == 0 && region.getLastColumn() > region.getFirstColumn()) {
                return true;
            }
        }
        // With no such merge, a lone filled cell in row 0 plus two or more filled cells in row 3
        // also counts as a title. Cells whose formatted text is blank are not counted.
        return filledCells(sheet.getRow(0)) == 1 && filledCells(sheet.getRow(TITLE_HEADER_ROW)) > 1;
    }

    /**
     * Finds the column whose header (row firstDataRow - 1) is headerText and rewrites each cell
     * below that holds whole seconds as duration text. Other cells are left alone.
     */
    public static void fieldModify(Workbook wb, Sheet sheet, String headerText, int firstDataRow) {
        // firstDataRow must be at least 1 because the header is read from the row above it.
        if (sheet == null || StringUtils.isBlank(headerText) || firstDataRow < 1) {
            return;
        }
        int column = findColumn(sheet.getRow(firstDataRow - 1), headerText.trim());
        if (column < 0) {
            return;
        }
        // The check uses the trimmed header, so " 等待时长 " still selects the pending format.
        boolean pending = PENDING_TIME_HEADER.equals(headerText.trim());
        // getLastRowNum is inclusive. Missing rows, missing cells and cells without whole seconds
        // are skipped.
        for (int r = firstDataRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            Cell cell = row == null ? null : row.getCell(column);
            Long seconds = readSeconds(cell);
            if (seconds == null) {
                continue;
            }
            // The cell becomes text such as "1小时5秒". readSeconds returns null for that text, so a
            // second call on the same column changes nothing.
            cell.setCellValue(pending ? DateUtils.secondToTime(seconds) : DateUtils.secondToTimeFormat(seconds));
        }
    }

    private static int findColumn(Row header, String headerText) {
        if (header == null) {
            return -1;
        }
        DataFormatter formatter = new DataFormatter();
        for (Cell cell : header) {
            // Header cells are matched by their formatted, trimmed text, and the first match wins.
            if (headerText.equals(formatter.formatCellValue(cell).trim())) {
                return cell.getColumnIndex();
            }
        }
        return -1;
    }

    private static Long readSeconds(Cell cell) {
        if (cell == null) {
            return null;
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            double value = cell.getNumericCellValue();
            // Negative or fractional values are left as they are. 3605.0 reads as 3605.
            return value >= 0 && value == Math.floor(value) ? (long) value : null;
        }
        if (cell.getCellType() == CellType.STRING) {
            String text = StringUtils.trimToEmpty(cell.getStringCellValue());
            // At most 18 digits, so Long.valueOf cannot overflow. "0065" reads as 65.
            if (text.matches("\\d{1,18}")) {
                return Long.valueOf(text);
            }
            // "65.00" reads as 65; "65.5" is left unchanged.
            if (text.matches("\\d{1,18}\\.0+")) {
                return Long.valueOf(text.substring(0, text.indexOf('.')));
            }
        }
        return null;
    }

    private static int filledCells(Row row) {
        if (row == null) {
            return 0;
        }
        DataFormatter formatter = new DataFormatter();
        int count = 0;
        for (Cell cell : row) {
            if (StringUtils.isNotBlank(formatter.formatCellValue(cell))) {
                count++;
            }
        }
        return count;
    }
}
