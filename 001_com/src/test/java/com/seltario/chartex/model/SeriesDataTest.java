/*
 * Checks how SeriesData combines a chartex series with its data block and, optionally, a workbook.
 * The chart XML caches three categories but only points 0 and 2 of the values, while the workbook
 * holds 20 at B3, the second value. Read without a workbook, the data keeps the cache and its gap;
 * read with the workbook, it takes the cell values and records where cell and cache disagree. A
 * third test checks ChartExWorkbook.resolve on a quoted sheet range, a defined name and an unknown
 * name.
 */
package com.seltario.chartex.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace;
import org.docx4j.model.chart.ChartExModel;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.junit.jupiter.api.Test;
import org.xlsx4j.sml.CTDefinedName;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTXstringWhitespace;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.DefinedNames;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;

class SeriesDataTest {

    /**
     * The val formula is the defined name Values rather than a range, and its level declares
     * ptCount 3 but has no pt for idx 1, so the cache leaves that point empty.
     */
    private static final String CHART = "<cx:chartSpace xmlns:cx=\"http://schemas.microsoft.com/office/drawing/2014/chartex\">"
            + "<cx:chartData><cx:data id=\"0\">"
            + "<cx:strDim type=\"cat\"><cx:f>Sheet1!$A$2:$A$4</cx:f><cx:lvl ptCount=\"3\">"
            + "<cx:pt idx=\"0\">North</cx:pt><cx:pt idx=\"1\">South</cx:pt><cx:pt idx=\"2\">West</cx:pt></cx:lvl></cx:strDim>"
            + "<cx:numDim type=\"val\"><cx:f>Values</cx:f><cx:lvl ptCount=\"3\" formatCode=\"General\">"
            + "<cx:pt idx=\"0\">10</cx:pt><cx:pt idx=\"2\">30</cx:pt></cx:lvl></cx:numDim>"
            + "</cx:data></cx:chartData>"
            + "<cx:chart><cx:plotArea><cx:plotAreaRegion><cx:series layoutId=\"funnel\">"
            + "<cx:tx><cx:txData><cx:f>Sheet1!$B$1</cx:f><cx:v>Sales</cx:v></cx:txData></cx:tx>"
            + "<cx:dataId val=\"0\"/></cx:series></cx:plotAreaRegion></cx:plotArea></cx:chart></cx:chartSpace>";

    private static ChartExModel model() throws Exception {
        ChartExSpacePart<CTChartSpace> part = new ChartExSpacePart<>();
        // unwrap strips any JAXBElement wrapper that unmarshalString returns, so the cast to
        // CTChartSpace holds.
        part.setJaxbElement((CTChartSpace) XmlUtils.unwrap(XmlUtils.unmarshalString(CHART)));
        return ChartExModel.read(part);
    }

    /** A workbook whose B3 (the second value) is 20 where the cache has a gap. */
    private static ChartExWorkbook workbook() throws Exception {
        SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
        // The sheet is named Sheet1 to match the sheet in the chart formulas and in the defined
        // name.
        WorksheetPart sheet = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
        List<Row> rows = sheet.getContents().getSheetData().getRow();
        rows.add(row(1, "A1", "Region", "B1", "Sales"));
        rows.add(row(2, "A2", "North", "B2", 10.0));
        rows.add(row(3, "A3", "South", "B3", 20.0));
        rows.add(row(4, "A4", "West", "B4", 30.0));
        CTDefinedName name = new CTDefinedName();
        name.setName("Values");
        // Values names B2:B4, so resolving the chart's val formula reaches the three numbers.
        name.setValue("Sheet1!$B$2:$B$4");
        pkg.getWorkbookPart().getContents().setDefinedNames(new DefinedNames());
        pkg.getWorkbookPart().getContents().getDefinedNames().getDefinedName().add(name);
        return ChartExWorkbook.of(pkg);
    }

    private static Row row(long number, Object... cells) {
        Row row = new Row();
        row.setR(number);
        // Cells alternate reference and value; an odd count throws ArrayIndexOutOfBoundsException
        // at cells[i + 1].
        for (int i = 0; i < cells.length; i += 2) {
            Cell cell = new Cell();
            cell.setR((String) cells[i]);
            // Strings become inline-string cells; any other value is written as its String.valueOf
            // text, so 10.0 is stored as "10.0".
            if (cells[i + 1] instanceof String) {
                cell.setT(STCellType.INLINE_STR);
                CTRst text = new CTRst();
                text.setT(new CTXstringWhitespace());
                text.getT().setValue((String) cells[i + 1]);
                cell.setIs(text);
            } else {
                cell.setV(String.valueOf(cells[i + 1]));
            }
            row.getC().add(cell);
        }
        return row;
    }

    @Test
    void cacheIsReadWithItsGap() throws Exception {
        ChartExModel model = model();
        SeriesData data = SeriesData.of(model.getSeries().get(0), model.getSource().getChartData().getData().get(0),
                null);

        assertEquals("Sales", data.getName());
        assertEquals(3, data.getPointCount());
        assertEquals(SeriesData.Source.CACHE, data.getValueSource());
        assertEquals(SeriesData.Source.CACHE, data.getCategorySource());
        // getCategory gives a list for the point; here the one cached level yields [South].
        assertEquals(Arrays.asList("South"), data.getCategory(1));
        assertNull(data.getValue(1));
        // getNumbers skips the missing point rather than filling it, so the array holds two
        // numbers while getPointCount is 3.
        assertArrayEquals(new double[] { 10, 30 }, data.getNumbers());
        assertFalse(data.isChecked());
        assertTrue(data.getDifferences().isEmpty());
    }

    @Test
    void workbookCellsWinAndTheMismatchIsRecorded() throws Exception {
        ChartExModel model = model();
        SeriesData data = SeriesData.of(model.getSeries().get(0), model.getSource().getChartData().getData().get(0),
                workbook());

        assertEquals(SeriesData.Source.WORKBOOK, data.getValueSource());
        assertEquals(SeriesData.Source.WORKBOOK, data.getCategorySource());
        assertTrue(data.isChecked());
        // The workbook's B3 fills the cached gap, so value 1 is 20.0 instead of null.
        assertEquals(20.0, data.getValue(1));
        // The only difference is the val gap: the category cells match the cache, and points 0 and
        // 2 agree at 10 and 30. Its cached side is null, the missing pt.
        assertEquals(1, data.getDifferences().size());
        SeriesData.Difference difference = data.getDifferences().get(0);
        assertEquals("val", difference.getDimension());
        assertEquals(1, difference.getPoint());
        assertNull(difference.getCached());
        assertEquals(20.0, difference.getWorkbook());
    }

    @Test
    void workbookResolvesARangeAndADefinedName() throws Exception {
        ChartExWorkbook workbook = workbook();

        // Each row comes back as a list of cell values, with inline strings as String and numbers
        // as Double; the quoted sheet name is accepted.
        assertEquals(Arrays.asList(Arrays.asList("Region", "Sales"), Arrays.asList("North", 10.0)),
                workbook.resolve("'Sheet1'!$A$1:$B$2"));
        assertEquals(Arrays.asList(Arrays.asList(10.0), Arrays.asList(20.0), Arrays.asList(30.0)),
                workbook.resolve("Values"));
        // An unknown name resolves to null rather than throwing.
        assertNull(workbook.resolve("Missing"));
    }
}
