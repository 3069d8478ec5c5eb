// Stand-in for the maker's workbook model: an xlsx workbook (Apache POI) with the column keys, header titles and
// file name of an export; the header is row 0 of sheet 0.
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelDataEntity {
    private final Workbook workbook = new XSSFWorkbook();
    private final DataFormatter formatter = new DataFormatter();
    private String fileName;
    private List<String> columnKeyList = new ArrayList<>();
    private boolean addColumnKeyToHeader;

    public Workbook getWorkbook() {
        return workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    /** Whether the header titles end with "${key}" of their column. */
    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
        this.addColumnKeyToHeader = addColumnKeyToHeader;
    }

    /** Writes the titles into the header row, row 0 of sheet 0. */
    public void setExcelHeader(List<String> titles) {
        for (int i = 0; i < titles.size(); i++) {
            setValueAt(0, 0, i, titles.get(i));
        }
    }

    /** The texts of a row's cells, "" for an empty cell. */
    public List<String> getRowValue(int sheet, int row) {
        List<String> values = new ArrayList<>();
        Row r = sheet(sheet).getRow(row);
        for (int i = 0; r != null && i < r.getLastCellNum(); i++) {
            values.add(text(r.getCell(i)));
        }
        return values;
    }

    /** The texts of a column's cells from the row given to the last row. */
    public List<String> getColumnValue(int sheet, int fromRow, int column) {
        List<String> values = new ArrayList<>();
        Sheet s = sheet(sheet);
        for (int i = fromRow; i <= s.getLastRowNum(); i++) {
            Row r = s.getRow(i);
            values.add(r == null ? "" : text(r.getCell(column)));
        }
        return values;
    }

    public void createCell(int sheet, int row, int column) {
        cell(sheet, row, column);
    }

    public void setValueAt(int sheet, int row, int column, String value) {
        cell(sheet, row, column).setCellValue(value);
    }

    private Cell cell(int sheet, int row, int column) {
        Sheet s = sheet(sheet);
        Row r = s.getRow(row) == null ? s.createRow(row) : s.getRow(row);
        return r.getCell(column) == null ? r.createCell(column) : r.getCell(column);
    }

    private Sheet sheet(int index) {
        while (workbook.getNumberOfSheets() <= index) {
            workbook.createSheet();
        }
        return workbook.getSheetAt(index);
    }

    private String text(Cell cell) {
        return cell == null ? "" : formatter.formatCellValue(cell);
    }
}
