package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.SharedStrings;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.xlsx4j.sml.CTDefinedName;
import org.xlsx4j.sml.CTRElt;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Workbook;

/**
 * The workbook a chart's data comes from: resolves the formulas of the chart's
 * data (a cell range or a defined name) to the values of the cells.
 */
public final class ChartExWorkbook {

    /** Sheet name (upper case) to its cells, by "row:column" (both from 0). */
    private final Map<String, Map<String, Object>> sheets = new HashMap<>();

    /** Workbook-wide defined names (upper case) to their formulas. */
    private final Map<String, String> names = new HashMap<>();

    private ChartExWorkbook() {
    }

    /**
     * Reads a workbook's cells and defined names.
     *
     * @param pkg the workbook, or null
     * @return the workbook, or null when none is given
     */
    public static ChartExWorkbook of(SpreadsheetMLPackage pkg) throws Docx4JException {
        if (pkg == null) {
            return null;
        }
        ChartExWorkbook workbook = new ChartExWorkbook();
        WorkbookPart workbookPart = pkg.getWorkbookPart();
        Workbook wb = workbookPart.getContents();
        List<CTRst> strings = new ArrayList<>();
        SharedStrings sharedStrings = workbookPart.getSharedStrings();
        if (sharedStrings != null) {
            strings = sharedStrings.getContents().getSi();
        }
        for (Sheet sheet : wb.getSheets().getSheet()) {
            WorksheetPart sheetPart = (WorksheetPart) workbookPart.getRelationshipsPart().getPart(sheet.getId());
            Map<String, Object> cells = new HashMap<>();
            if (sheetPart.getContents().getSheetData() != null) {
                for (Row row : sheetPart.getContents().getSheetData().getRow()) {
                    for (Cell cell : row.getC()) {
                        Object value = cellValue(cell, strings);
                        int[] position = parseCell(cell.getR());
                        if (value != null && position != null) {
                            cells.put(position[0] + ":" + position[1], value);
                        }
                    }
                }
            }
            workbook.sheets.put(sheet.getName().toUpperCase(), cells);
        }
        if (wb.getDefinedNames() != null) {
            for (CTDefinedName name : wb.getDefinedNames().getDefinedName()) {
                if (name.getLocalSheetId() == null) {
                    workbook.names.put(name.getName().toUpperCase(), name.getValue());
                }
            }
        }
        return workbook;
    }

    /**
     * Resolves a reference to the values of its cells.
     *
     * @param reference a range such as {@code Sheet1!$A$2:$B$5} or {@code 'My sheet'!A1},
     *            or a workbook-wide defined name that names one
     * @return the cell values by row, then column (a Double, String or Boolean,
     *         or null for an empty cell), or null when the reference names no
     *         range of this workbook
     */
    public List<List<Object>> resolve(String reference) {
        return resolve(reference, 0);
    }

    private List<List<Object>> resolve(String reference, int depth) {
        if (reference == null || depth > 8) {
            return null;
        }
        String ref = reference.trim();
        if (ref.startsWith("=")) {
            ref = ref.substring(1).trim();
        }
        int bang = ref.lastIndexOf('!');
        if (bang < 0) {
            String named = names.get(ref.toUpperCase());
            return named == null ? null : resolve(named, depth + 1);
        }
        String sheetName = ref.substring(0, bang);
        if (sheetName.startsWith("'") && sheetName.endsWith("'") && sheetName.length() > 1) {
            sheetName = sheetName.substring(1, sheetName.length() - 1).replace("''", "'");
        }
        Map<String, Object> cells = sheets.get(sheetName.toUpperCase());
        String[] corners = ref.substring(bang + 1).split(":");
        int[] first = parseCell(corners[0]);
        int[] last = corners.length == 2 ? parseCell(corners[1]) : first;
        if (cells == null || first == null || last == null || corners.length > 2) {
            return null;
        }
        List<List<Object>> rows = new ArrayList<>();
        for (int r = Math.min(first[0], last[0]); r <= Math.max(first[0], last[0]); r++) {
            List<Object> row = new ArrayList<>();
            for (int c = Math.min(first[1], last[1]); c <= Math.max(first[1], last[1]); c++) {
                row.add(cells.get(r + ":" + c));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * @return the row and column (from 0) of a cell reference such as $B$3, or null
     */
    private static int[] parseCell(String reference) {
        if (reference == null) {
            return null;
        }
        String ref = reference.replace("$", "").trim().toUpperCase();
        int i = 0;
        int column = 0;
        while (i < ref.length() && ref.charAt(i) >= 'A' && ref.charAt(i) <= 'Z') {
            column = column * 26 + (ref.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == ref.length()) {
            return null;
        }
        try {
            return new int[] { Integer.parseInt(ref.substring(i)) - 1, column - 1 };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object cellValue(Cell cell, List<CTRst> strings) {
        STCellType type = cell.getT();
        if (type == STCellType.INLINE_STR) {
            return cell.getIs() == null ? null : text(cell.getIs());
        }
        String v = cell.getV();
        if (v == null) {
            return null;
        }
        if (type == STCellType.S) {
            int index = Integer.parseInt(v.trim());
            return index < strings.size() ? text(strings.get(index)) : null;
        }
        if (type == STCellType.B) {
            return Boolean.valueOf("1".equals(v.trim()));
        }
        if (type == STCellType.STR || type == STCellType.E) {
            return v;
        }
        try {
            return Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return v;
        }
    }

    private static String text(CTRst rst) {
        if (rst.getT() != null) {
            return rst.getT().getValue();
        }
        StringBuilder text = new StringBuilder();
        for (CTRElt run : rst.getR()) {
            text.append(run.getT().getValue());
        }
        return text.toString();
    }
}
