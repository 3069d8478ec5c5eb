/*
 * Collects each row passed to handleRow into an insertion-ordered map keyed by row index, for the
 * caller to read through getRows.
 */
package kd.scm.sou.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;

/**
 * 比价工具导入确认报价：读取 Excel 第一个工作表的所有行，第 0 行为“名称#标识”的标题行
 */
public class SouToolBatchDataSheetHandler extends SheetHandler {

    private final Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>();

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        // A copy of the cells is kept, and a repeated row index replaces the earlier row.
        rows.put(rowIndex, new LinkedHashMap<>(cells));
    }

    /**
     * 行号 -> (列号 -> 单元格文本)
     */
    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }
}
