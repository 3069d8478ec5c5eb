// Stand-in for the maker's sheet handler of entry imports: keeps the rows of the sheet read, in order.
package kd.scm.common.datahandle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;

public class DataImportSheetHandler extends SheetHandler {
    private final Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>();

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        rows.put(rowIndex, new HashMap<>(cells));
    }

    /** Sheet row index -> (column index -> cell text); the first row is the header. */
    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }
}
