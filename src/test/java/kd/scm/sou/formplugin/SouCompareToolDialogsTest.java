/*
 * Checks the dialogs the compare tool opens: the condition query, which filters the inquiry tree,
 * and the adoption dialog, which writes a single-supplier award or a split by win rate back to the
 * tool's quote rows. The helpers read the tree's node ids, build dates relative to now, select the
 * first inquiry row and run an operation to get the dialog it shows, format dialog rows as
 * supplier:quote number:amount:win rate, and read a quote row's result and confirmed quantity.
 * Each test starts from a new CompareToolFixture.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.scm.common.util.DateUtil;

class SouCompareToolDialogsTest {
    private CompareToolFixture f;

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
    }

    private static List<String> nodes(FormView view) {
        return ((TreeView) view.getControl("treeviewap")).getNodes().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static Date days(int n) {
        // The long literal keeps n × 86400000 from overflowing int for larger day counts.
        return new Date(System.currentTimeMillis() + n * 86400000L);
    }

    private FormView adopt(FormView view, String op) {
        ((EntryGrid) view.getControl("inquiry_entry")).select(0);
        view.invokeOperation(op);
        return view.getLastShownForm();
    }

    private static String rows(FormView dialog) {
        // stripTrailingZeros makes 1017.00 print as 1017 and a zero amount as 0, matching the
        // expected strings.
        return dialog.getModel().getEntryEntity("entryentity").stream().map(r -> r.getDynamicObject("number").getString("name")
                + ":" + r.getString("quobillno") + ":" + r.getBigDecimal("sumamount").stripTrailingZeros().toPlainString()
                + ":" + r.getString("winrate"))
                .collect(Collectors.joining(" "));
    }

    private static String confirmed(FormView view, int row) {
        DynamicObject q = CompareToolFixture.quoteRows(view).get(row);
        return q.getString("result2") + " " + q.getString("cfmqty2");
    }

    @Test
    void conditionQueryReturnsConditionsToTheTool() {
        // An extra inquiry INQ-0 with one quote, titled "T"; it stays out of the tree until the
        // second query moves fromdate back 150 days.
        f.quote(f.inquiry("INQ-0", "T", "B", -120), f.supA, "10", "11.3");
        // An org that is not a purchasing org; the purorg F7 filter below lists only f.org.
        save(obj("bos_org", "name", "仓库", "fispurchase", false));
        FormView view = f.open();
        view.invokeOperation("conditionquery");
        FormView query = view.getLastShownForm();
        IDataModel m = query.getModel();
        // fromdate defaults to three months before today, compared by day only.
        assertEquals(DateUtil.date2str(DateUtil.getPreviousSomeMonth(new Date(), 3), "yyyy-MM-dd"),
                DateUtil.date2str((Date) m.getValue("fromdate"), "yyyy-MM-dd"));
        assertEquals("[(id in [" + f.org.getPkValue() + "])]",
                query.openF7("purorg", -1).getListFilterParameter().getQFilters().toString());

        m.setValue("enddate", days(0));
        Date from = (Date) m.getValue("fromdate");
        // A fromdate later than enddate is refused: the old value is restored and a message is
        // shown.
        m.setValue("fromdate", days(1));
        assertEquals(from, m.getValue("fromdate"));
        assertEquals(Arrays.asList("起始日期不能晚于结束日期。"), query.getMessages("message"));
        query.selectF7("purorg", -1, f.org.getPkValue());
        query.clickItem("toolbarap", "bar_query", "query");
        assertTrue(query.isClosed());
        // Node "0" is the root, and INQ-0 falls outside the default date range.
        assertEquals(Arrays.asList("0", "INQ-1"), nodes(view));

        view.invokeOperation("conditionquery");
        query = view.getLastShownForm();
        query.getModel().setValue("fromdate", days(-150));
        query.getModel().setValue("inquirytitle", "T");
        query.clickItem("toolbarap", "bar_query", "query");
        assertEquals(Arrays.asList("0", "INQ-1", "INQ-0"), nodes(view));
    }

    @Test
    void adoptionDialogListsTheQuotingSuppliers() {
        FormView view = f.open();
        FormView dialog = adopt(view, "allbilladopt");
        IDataModel m = dialog.getModel();
        assertEquals("INQ-1 T " + f.curr.getPkValue(), m.getValue("billno") + " " + m.getValue("inquirytitle") + " "
                + ((DynamicObject) m.getValue("curr")).getPkValue());
        // Both quoting suppliers are listed with amounts 10 × tax price, ascending by amount, and
        // with empty win rates.
        assertEquals("乙:Q-乙:1017: 甲:Q-甲:1130:", rows(dialog));
        // Single adoption hides the win-rate column and the auto-allocate button; multi-supplier
        // adoption shows them and makes the grid multi-select.
        assertFalse(dialog.isVisible("winrate") || dialog.isVisible("autoallocate"));
        dialog = adopt(view, "adoptmultsupplier");
        assertTrue(dialog.isVisible("winrate") && dialog.isVisible("autoallocate"));
        assertEquals(true, dialog.getControlMetadata("entryentity").get("ismul"));
    }

    @Test
    void adoptionDialogReturnsOneSupplierOrRates() {
        FormView view = f.open();
        FormView dialog = adopt(view, "allbilladopt");
        EntryGrid grid = dialog.getControl("entryentity");
        // Selecting two rows for single adoption is refused with a message.
        grid.select(0, 1);
        dialog.invokeOperation("confirm");
        assertEquals(Arrays.asList("有且只能选择一条供应商。"), dialog.getMessages("message"));
        grid.select(1);
        dialog.invokeOperation("confirm");
        assertTrue(dialog.isClosed());
        // Adopting 甲 marks its quote row "1" with the full quantity 10, and the other row "2" with
        // quantity 0.
        assertEquals("2 0|1 10", confirmed(view, 0) + "|" + confirmed(view, 1));

        // Supplier 丙 quotes 0, which the confirm step below rejects.
        f.quote(f.inquiry, save(obj("bd_supplier", "name", "丙")), "0", "0");
        view = f.open();
        dialog = adopt(view, "adoptmultsupplier");
        grid = dialog.getControl("entryentity");
        // Auto-allocate needs at least one selected supplier.
        dialog.invokeOperation("autoallocate");
        assertEquals(Arrays.asList("请先选择供应商。"), dialog.getMessages("message"));
        grid.select(0, 1, 2);
        dialog.invokeOperation("autoallocate");
        // 100% split three ways gives 33.33, 33.33 and, on the last row, the remainder 33.34.
        assertEquals("丙:Q-丙:0:33.33 乙:Q-乙:1017:33.33 甲:Q-甲:1130:33.34", rows(dialog));
        dialog.invokeOperation("confirm");
        // The message is at index 1 because the first message came from the earlier auto-allocate;
        // row 1 is 丙 with no real quote.
        assertEquals("第1行此供应商无报价，请重新选择供应商。", dialog.getMessages("message").get(1));
        IDataModel m = dialog.getModel();
        // Win rates of 40 and 50 on the two selected rows add up to 90, not 100, so confirm is
        // refused.
        m.setValue("winrate", new BigDecimal("40"), 1);
        m.setValue("winrate", new BigDecimal("50"), 2);
        grid.select(1, 2);
        dialog.invokeOperation("confirm");
        assertEquals("选中的供应商中标比例合计应等于100%。", dialog.getMessages("message").get(2));
        // 40 + 60 = 100 is accepted, and quantity 10 is split into 4 and 6.
        m.setValue("winrate", new BigDecimal("60"), 2);
        dialog.invokeOperation("confirm");
        assertTrue(dialog.isClosed());
        assertEquals("1 4|1 6", confirmed(view, 1) + "|" + confirmed(view, 2));
    }

    @Test
    void selectRowPluginLeavesTheToolAsItIs() {
        FormView view = f.open();
        // The select-row plugin is registered on the tool and leaves the tree as the plain tool
        // builds it.
        assertTrue(view.getPlugins().stream().anyMatch(p -> p instanceof SouCompareToolSelectRowPlugin));
        assertEquals(Arrays.asList("0", "INQ-1"), nodes(view));
    }
}
