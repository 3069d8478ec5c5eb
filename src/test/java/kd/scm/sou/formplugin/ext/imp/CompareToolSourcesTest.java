/*
 * Checks the compare tool's default data source and its supplier price columns. A material line
 * with a different status and a quote switched back to billstatus "A" must both stay out of the
 * view. A third supplier's price must land in cheapest-first order, with a totals row, and the
 * exported sheet must keep that order.
 */
package kd.scm.sou.formplugin.ext.imp;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.quoteRows;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.sou.formplugin.CompareToolFixture;

class CompareToolSourcesTest {
    private CompareToolFixture f;

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
    }

    @Test
    void defaultSourceReadsOpenLinesAndTheirAuditedQuotes() {
        set(f.inquiry.getDynamicObjectCollection("materialentry").addNew(), "material", f.material,
                "qty", new BigDecimal("3"), "entrybizstatus", "C");
        save(f.inquiry);
        DynamicObject saved = f.quote(f.inquiry, save(obj("bd_supplier", "name", "丙")), "1", "1.13");
        saved.set("billstatus", "A");
        save(saved);
        FormView view = f.open();
        assertEquals(2, view.getModel().getEntryRowCount("inquiry_entry"));
        assertEquals("Q-乙 Q-甲", quoteRows(view).stream().map(q -> q.getString("billno2")).collect(Collectors.joining(" ")));
    }

    @Test
    void supplierColumnsCheapestFirstAndTotalsRow() throws Exception {
        // A quote of 107.35 falls between 101.70 and 113, so it becomes the second supplier
        // column.
        f.quote(f.inquiry, save(obj("bd_supplier", "name", "丙")), "95", "107.35");
        FormView view = f.open();
        DynamicObject line = view.getModel().getEntryEntity("inquiry_entry").get(0);
        DynamicObject total = view.getModel().getEntryEntity("inquiry_entry").get(1);
        assertEquals("101.70 107.35", line.getString("supprice1") + " " + line.getString("supprice2"));
        // The totals row is labelled in inquiryno1 and holds 10 × each price, 1017 and 1073.5, at
        // the scale the calculation produced.
        assertEquals("价税合计 1017.000 1073.5000", total.getString("inquiryno1") + " " + total.getString("supprice1")
                + " " + total.getString("supprice2"));
        // The export stores the workbook's location in the page cache under ExcelUtil.EXPORT_URL.
        // In the last column of the first three sheet rows the dearest supplier 甲 appears with
        // price 113 and amount 1130.
        view.invokeOperation("myexport");
        List<List<String>> rows = CompareToolFixture.sheet(view.getPageCache().get(ExcelUtil.EXPORT_URL));
        int last = rows.get(0).size() - 1;
        assertEquals("甲 113 1130", rows.get(0).get(last) + " " + rows.get(1).get(last) + " " + rows.get(2).get(last));
    }
}
