// Stand-in for the host platform's Excel reader: reads the first sheet with Apache POI.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    /** Calls the handler for every row from the first to the last, in order, with the text of its cells. */
    public void read(InputStream in, SheetHandler handler) {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> cells = new LinkedHashMap<>();
                Row row = sheet.getRow(r);
                if (row != null) {
                    for (Cell cell : row) {
                        cells.put(cell.getColumnIndex(), formatter.formatCellValue(cell, evaluator));
                    }
                }
                handler.handleRow(r, cells);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
