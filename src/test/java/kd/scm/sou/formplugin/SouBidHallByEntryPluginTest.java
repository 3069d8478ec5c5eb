/*
 * Tests the per-line bid hall, which the bid bill opens as sou_bidhallbyentry when quotemode is
 * "2". It builds a two-line bill (Steel and Wire) with timed quotes. It checks the current-price
 * and history grids, the ranking and chart shown for a clicked line, refresh with its extension
 * hook, and what ending the countdown saves. It uses the bill and hall helpers of the whole-bill
 * hall and bid bill tests. Store and PluginProxy are reset before each test, so saved data and
 * registered extensions never leak between tests.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.SouBidHallPluginTest.*;
import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest;
import kd.sdk.scm.common.extpoint.IBidHallByEntryPlugin;

class SouBidHallByEntryPluginTest {
    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void reset() {
        Store.reset();
        PluginProxy.clear();
        a = save("bd_supplier");
        b = save("bd_supplier");
    }

    /** A per-line bid on Steel (line 0) and Wire (line 1); quotes by fours: line, supplier (0 a, 1 b), tax price, minutes ago. */
    private DynamicObject bill(long openedAgo, int... quotes) {
        // The helper bill has one material line; addNew gives the second, and the loop names them
        // Steel and Wire and adds suppliers a and b to supquoentry.
        DynamicObject bill = SouBidBillEditPluginTest.bill("C", "C", with("quotemode", "2", "opendate", ago(openedAgo)));
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("materialentry");
        lines.addNew();
        for (int i = 0; i < 2; i++) {
            set(lines.get(i), "material", save("bd_material", "name", i == 0 ? "Steel" : "Wire"));
            set(bill.getDynamicObjectCollection("supquoentry").addNew(), "entrysupplier", i == 0 ? a : b);
        }
        // Saving before adding quotes gives the material lines the ids that quote rows reference
        // through materialrowid.
        save(bill);
        for (int i = 0; i < quotes.length; i += 4) {
            quote(bill, quotes[i], quotes[i + 1] == 0 ? a : b, quotes[i + 2], ago(quotes[i + 3]));
        }
        return save(bill);
    }

    private static void quote(DynamicObject bill, int line, DynamicObject supplier, int taxPrice, Date date) {
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(line);
        set(bill.getDynamicObjectCollection("quoentry").addNew(), "materialrowid", row.getLong("id"), "quotematerial",
                row.get("material"), "quotesupplier", supplier, "quotetaxprice", taxPrice, "quoteprice", taxPrice,
                "quoteamount", taxPrice * 10, "quotedate", date, "ipaddress", "10.0.0.9");
    }

    private FormView openSample() {
        // Quotes as (line, supplier, price, minutes ago): Steel a 90 at 5, b 80 at 4, a 85 at 3;
        // Wire b 20 at 2.
        return openHall(bill(10, 0, 0, 90, 5, 0, 1, 80, 4, 0, 0, 85, 3, 1, 1, 20, 2));
    }

    @Test
    void showsLinePricesAndHistory() {
        FormView view = openSample();

        assertEquals("sou_bidhallbyentry", view.getEntityId());
        // Per line: the latest Steel quote is 85 (3 minutes ago), the maximum 90 and the minimum
        // 80; Wire has only 20.
        assertEquals(Arrays.asList(85, 20), column(view, "currquoentity", "currlatestprice"));
        assertEquals(Arrays.asList(90, 20), column(view, "currquoentity", "currmaxtaxprice"));
        assertEquals(Arrays.asList(80, 20), column(view, "currquoentity", "currminitaxprice"));
        assertEquals("Steel", view.getModel().getValue("currmaterialnametext", 0));
        // The history lists all four quotes newest first (20, 85, 80, 90), with one cell style per
        // row.
        assertEquals(Arrays.asList(20, 85, 80, 90), column(view, "pastquoentity", "pastlatestprice"));
        assertEquals(4, ((EntryGrid) view.getControl("pastquoentity")).getCellStyles().size());
        // Until a line is clicked, the price panel is hidden and the supplier ranking is empty.
        assertFalse(view.isVisible("currprice") || view.isVisible("flexpanelap43"));
        assertTrue(view.getModel().getEntryEntity("supplierrankentry").isEmpty());
        assertEquals("按行项目", text(view, "quotemode"));
        assertEquals("价外税（含税）", text(view, "taxtype"));
    }

    @Test
    void clickingALineRanksAndChartsIt() {
        FormView view = openSample();

        ((EntryGrid) view.getControl("currquoentity")).clickRow(0);

        // Clicking Steel ranks its suppliers by their latest quote, a's 85 above b's 80; setting
        // rangkingtype to "1" reverses this to ascending.
        assertEquals(Arrays.asList(85, 80), column(view, "supplierrankentry", "ranktaxprice"));
        PointLineChart chart = view.getControl("entrychart");
        assertEquals("Steel", chart.getSeries().get(0).getName());
        assertEquals(4, chart.getXAxes().get(0).getCategorys().length);
        assertEquals(Arrays.asList(90, 80, 85, 85), chart.getSeries().get(0).getData().stream()
                .map(d -> ((Number) d).intValue()).collect(Collectors.toList()));
        assertTrue(view.isVisible("flexpanelap43"));
        view.setValue("rangkingtype", "1");
        assertEquals(Arrays.asList(80, 85), column(view, "supplierrankentry", "ranktaxprice"));
        ((EntryGrid) view.getControl("currquoentity")).select(0, 1);
        assertTrue(view.getModel().getEntryEntity("supplierrankentry").isEmpty());
    }

    @Test
    void refreshShowsNewQuotesAndCallsTheExtension() {
        List<String> sources = new ArrayList<>();
        // The registered extension records the source it receives; opening and one refresh call it
        // twice, each time with "sou".
        PluginProxy.register("SCM_COMMON_BID_ENTRYHALL", (IBidHallByEntryPlugin) (v, bill, source) -> sources.add(source));
        DynamicObject bill = bill(10, 0, 0, 90, 5);
        FormView view = openHall(bill);
        // The new quote is saved on a reloaded copy, so the open hall sees it only after refresh.
        bill = reload(bill);
        quote(bill, 1, b, 30, new Date());
        save(bill);

        view.invokeOperation("refresh");

        assertEquals(Arrays.asList(90, 30), column(view, "currquoentity", "currlatestprice"));
        assertEquals(2, view.getModel().getEntryEntity("pastquoentity").size());
        assertEquals(Arrays.asList("sou", "sou"), sources);
    }

    @Test
    void dialogsAndTheEndConfirmPerLine() {
        // Opened 40 minutes ago; Steel quotes are a 90, b 80, then a 70.
        DynamicObject bill = bill(40, 0, 0, 90, 20, 0, 1, 80, 19, 0, 0, 70, 18);
        FormView view = openHall(bill);
        for (String[] op : new String[][]{{"viewall", "sou_quoteview"}, {"getsigninfo", "sou_bidsign_info"}}) {
            assertEquals(op[1], opened(view, op[0]));
            assertEquals(bill.getPkValue(), param(view, "bidBillId"));
        }

        // Ending the countdown evaluates the bid: Steel goes to a at its lowest quote of 70,
        // bidnum counts the 2 quoting suppliers, and their entries get F and G.
        countDown(view, "countdownap").end();

        DynamicObject ended = reload(bill);
        assertEquals("D", ended.getString("bidstatus"));
        assertEquals(2, ended.getInt("bidnum"));
        DynamicObject steel = ended.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(a.getLong("id"), steel.getLong("winsupplier"));
        num(70, steel.get("wintaxprice"));
        assertEquals("F", ended.getDynamicObjectCollection("supquoentry").get(0).getString("supentrystatus"));
        assertEquals("G", ended.getDynamicObjectCollection("supquoentry").get(1).getString("supentrystatus"));
        assertEquals("当前状态：评标中", text(view, "bidstatus"));
    }
}
