/*
 * Checks the compare tool's quote export by opening the tool through CompareToolFixture, running
 * the "quoexport" operation and reading back the workbook whose URL the operation leaves in the
 * page cache. The helpers turn that workbook into rows of strings and find columns by the field
 * key after "#" in each header. Finding columns this way keeps the assertions independent of
 * column order. The test covers the header layout, the values of each quote row, the switch from
 * tax-inclusive to tax-exclusive pricing when the inquiry's taxtype becomes "2", and the failure
 * message when the tool has nothing to export.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.scm.common.util.excel.ExcelUtil;

class SouCompareBatchExportPluginTest {

    /**
     * Runs the export and parses the file it produced; the operation reports its result only
     * through the ExcelUtil.EXPORT_URL page-cache entry, so that key must be read after
     * invokeOperation.
     */
    private static List<List<String>> export(FormView view) throws Exception {
        view.invokeOperation("quoexport");
        String url = view.getPageCache().get(ExcelUtil.EXPORT_URL);
        assertTrue(url.endsWith("/我要比价.xlsx"));
        return CompareToolFixture.sheet(url);
    }

    /**
     * Returns null when no header ends with "#key", which is how the asserts below prove that a
     * column is not exported at all.
     */
    private static String cell(List<List<String>> rows, int row, String key) {
        List<String> titles = rows.get(0);
        for (int c = 0; c < titles.size(); c++) {
            if (titles.get(c).endsWith("#" + key)) {
                return rows.get(row).get(c);
            }
        }
        return null;
    }

    @Test
    void allQuoteRowsExportedForOfflineConfirmation() throws Exception {
        CompareToolFixture f = new CompareToolFixture();
        List<List<String>> rows = export(f.open());
        // There is one header row plus one row per fixture quote, so three rows in all.
        assertEquals(3, rows.size());
        List<String> titles = rows.get(0);
        assertEquals("明细ID(不允许修改)#entryid2", titles.get(titles.size() - 1));
        assertTrue(titles.containsAll(Arrays.asList("*采纳结果#result2", "*确认数量#cfmqty2", "*确认含税单价#cfmtaxprice2",
                "确认税率(%)#cfmtaxrate2", "备注#note2")));
        // Row 0 is the header; these nulls show that price, bill id and billno4 columns are left
        // out of the tax-inclusive export.
        assertEquals(null, cell(rows, 0, "cfmprice2"));
        assertEquals(null, cell(rows, 0, "billid2"));
        assertEquals(null, cell(rows, 0, "billno4"));
        assertEquals("Q-乙 采纳 10 101.70 " + f.quoteB.getDynamicObjectCollection("materialentry").get(0).getPkValue(),
                cell(rows, 1, "billno2") + " " + cell(rows, 1, "result2") + " " + cell(rows, 1, "cfmqty2") + " "
                        + cell(rows, 1, "cfmtaxprice2") + " " + cell(rows, 1, "entryid2"));
        // The double space is an empty result cell: the second quote has no adoption result yet,
        // while its confirmed tax price is still filled.
        assertEquals("Q-甲  113.00", cell(rows, 2, "billno2") + " " + cell(rows, 2, "result2") + " "
                + cell(rows, 2, "cfmtaxprice2"));

        // With taxtype "2" the export carries the tax-exclusive confirmed price column and drops
        // the tax-inclusive one, hence "90.00 null".
        f.inquiry.set("taxtype", "2");
        save(f.inquiry);
        rows = export(f.open());
        assertEquals("90.00 null", cell(rows, 1, "cfmprice2") + " " + cell(rows, 1, "cfmtaxprice2"));

        FormShowParameter tool = new FormShowParameter();
        tool.setFormId("sou_comparetool");
        // Opened without the parameters f.open() supplies, the tool has no quote rows, and the
        // export reports failure instead of producing a file.
        FormView empty = FormHost.open(tool);
        empty.invokeOperation("quoexport");
        assertEquals(Arrays.asList("导出失败。。"), empty.getMessages("message"));
    }
}
