// Stand-in for the host platform's Excel sheet handler: gets each row's cell texts by column index.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    /** A row of the sheet (row 0 the first): column index -> cell text. */
    public abstract void handleRow(int rowIndex, Map<Integer, String> cells);
}
