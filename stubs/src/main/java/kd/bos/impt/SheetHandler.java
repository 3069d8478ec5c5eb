// TEMP
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public abstract void handleRow(int rowIndex, Map<Integer, String> cells);
}
