/*
 * Drives SouCompareBatchImportPlugin with sheets built in memory: SouToolBatchDataSheetHandler is
 * fed a header row as row 0 and then the data rows, the same way an uploaded file is read.
 * validateImportInfo takes a function from inquiry number to tax type and returns "" when the
 * sheet is accepted, or else the accumulated error text. Once a sheet passes, the plugin exposes
 * the single inquiry number and a deal map keyed by entry id that holds the parsed field values.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class SouCompareBatchImportPluginTest {
    /**
     * Header cells read "label#key": the plugin maps columns by the key after "#", and a leading
     * "*" marks the fields it requires.
     */
    private static final String[] TITLES = {"询价单编号#inquiryno2", "*采纳结果#result2", "*确认数量#cfmqty2",
            "*确认含税单价#cfmtaxprice2", "确认税率(%)#cfmtaxrate2", "明细ID#entryid2"};
    private CompareToolFixture f;

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
    }

    /** A sheet of the titles (from the column given on) and data rows, as the uploaded file is read. */
    private static SouToolBatchDataSheetHandler sheet(int fromTitle, String[]... rows) {
        SouToolBatchDataSheetHandler handler = new SouToolBatchDataSheetHandler();
        Map<Integer, String> titles = new LinkedHashMap<>();
        // A fromTitle above 0 leaves out the leading titles, which is how a sheet without the
        // inquiry-number column is made.
        for (int c = fromTitle; c < TITLES.length; c++) {
            titles.put(c, TITLES[c]);
        }
        handler.handleRow(0, titles);
        for (int r = 0; r < rows.length; r++) {
            Map<Integer, String> cells = new LinkedHashMap<>();
            for (int c = 0; c < rows[r].length; c++) {
                cells.put(c, rows[r][c]);
            }
            // Data rows follow the header from row 1, so the row numbers in the error texts count
            // data rows starting at 1.
            handler.handleRow(r + 1, cells);
        }
        return handler;
    }

    private static String validate(String taxType, SouToolBatchDataSheetHandler handler) {
        // The lookup ignores the inquiry number and returns the same tax type for any number.
        return new SouCompareBatchImportPlugin(handler).validateImportInfo(no -> taxType);
    }

    @Test
    void importedSheetIsCheckedAndMapped() {
        String[] good = {"INQ-1", "采纳", "6", "99", "13", "501"};
        SouCompareBatchImportPlugin plugin = new SouCompareBatchImportPlugin(
                sheet(0, good, new String[]{"INQ-1", "不采纳", "", "", "", "502"}));
        assertEquals("", plugin.validateImportInfo(no -> "1"));
        assertEquals("INQ-1", plugin.getImportInquiryNo());
        Map<String, Object> row = plugin.getDealMap().get("501");
        // "采纳" becomes result "1", and rate "13" is resolved to f.rate, which is stored under
        // cfmtaxrateid2 next to the numeric value.
        assertEquals("1 6 99 13 " + f.rate.getPkValue(), row.get("result2") + " " + row.get("cfmqty2") + " "
                + row.get("cfmtaxprice2") + " " + row.get("cfmtaxrate2") + " "
                + ((DynamicObject) row.get("cfmtaxrateid2")).getPkValue());
        // A "不采纳" row becomes result "2", and its blank quantity, price and rate cells do not
        // enter the map.
        assertEquals("{result2=2}", plugin.getDealMap().get("502").toString());

        // Tax type "2" requires a confirmed unit price, and these titles have no such column.
        assertEquals("缺少必录属性：确认单价。\n", validate("2", sheet(0, good)));
        assertEquals("不存在询价单编号。", validate("1", sheet(1, good)));
        // A blank inquiry number and a sheet with no data rows both give the generic file error.
        assertEquals("引入文件有误，请联系管理员处理。", validate("1", sheet(0, new String[]{"", "采纳"})));
        assertEquals("引入文件有误，请联系管理员处理。", validate("1", sheet(0)));
        // All rows must belong to one inquiry; a second number "INQ-2" rejects the whole sheet.
        assertEquals("请导入相同询价单报价信息。", validate("1", sheet(0, good, new String[]{"INQ-2", "采纳"})));
        assertEquals("第1行“采纳结果”为非法数据。\n", validate("1", sheet(0, new String[]{"INQ-1", "也许", "6", "99", "13", "501"})));
        // Errors from different rows are joined, one per line: a negative quantity on row 1, and
        // on row 2 a rate of "7" that matches no maintained tax rate.
        assertEquals("第1行确认数量不允许小于0。\n第2行确认税率(%)未维护指定税率值。\n",
                validate("1", sheet(0, new String[]{"INQ-1", "采纳", "-6", "99", "13", "501"},
                        new String[]{"INQ-1", "采纳", "6", "99", "7", "502"})));
        assertEquals("第1行确认含税单价不允许为非数值类数据。\n第2行确认数量不允许为空,请填该数据后重新导入。\n",
                validate("1", sheet(0, new String[]{"INQ-1", "采纳", "6", "x", "13", "501"},
                        new String[]{"INQ-1", "采纳", "", "99", "13", "502"})));
    }
}
