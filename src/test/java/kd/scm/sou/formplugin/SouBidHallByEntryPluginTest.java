package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.SouBidHallPluginTest.openHall;
import static kd.scm.sou.formplugin.SouBidHallPluginTest.save;
import static kd.scm.sou.formplugin.SouBidHallPluginTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CountDown;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.scm.common.extpoint.IBidHallByEntryPlugin;

class SouBidHallByEntryPluginTest {
    private static final long MINUTE = 60000L;
    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void reset() {
        Store.reset();
        PluginProxy.clear();
        a = save("bd_supplier");
        b = save("bd_supplier");
    }

    /** A per-line bid on Steel and Wire opened the given minutes ago; quotes are {line, supplier, tax price, minutes ago}. */
    private DynamicObject bill(long openedAgo, Object[]... quotes) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("billstatus", "C");
        bill.set("bidstatus", "C");
        bill.set("quotemode", "2");
        bill.set("taxtype", "1");
        bill.set("org", save("bos_org", "name", "Org"));
        bill.set("curr", save("bd_currency", "sign", "¥", "amtprecision", 2));
        bill.set("bidtime", 30);
        bill.set("opendate", new Date(System.currentTimeMillis() - openedAgo * MINUTE));
        bill.set("quotationtrend", "1");
        for (String name : new String[]{"Steel", "Wire"}) {
            bill.getDynamicObjectCollection("materialentry").addNew().set("material", save("bd_material", "name", name));
        }
        bill.getDynamicObjectCollection("supquoentry").addNew().set("entrysupplier", a);
        bill.getDynamicObjectCollection("supquoentry").addNew().set("entrysupplier", b);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("materialentry");
        for (Object[] q : quotes) {
            DynamicObject line = lines.get((Integer) q[0]);
            DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
            quote.set("materialrowid", line.getLong("id"));
            quote.set("quotematerial", line.get("material"));
            quote.set("quotesupplier", q[1]);
            quote.set("quotetaxprice", new BigDecimal((Integer) q[2]));
            quote.set("quoteprice", new BigDecimal((Integer) q[2]));
            quote.set("quoteamount", new BigDecimal((Integer) q[2] * 10));
            quote.set("quotedate", new Date(System.currentTimeMillis() - (Long) q[3] * MINUTE));
            quote.set("ipaddress", "10.0.0.9");
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private Object[] q(int line, DynamicObject supplier, int taxPrice, long ago) {
        return new Object[]{line, supplier, taxPrice, ago};
    }

    private static List<Integer> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream()
                .map(r -> r.getBigDecimal(field).intValue()).collect(Collectors.toList());
    }

    @Test
    void theHallShowsEachLinesLatestHighestAndLowestPriceAndTheQuoteHistory() {
        FormView view = openHall(bill(10, q(0, a, 90, 5), q(0, b, 80, 4), q(0, a, 85, 3), q(1, b, 20, 2)));

        assertEquals("sou_bidhallbyentry", view.getEntityId());
        assertEquals(Arrays.asList(85, 20), column(view, "currquoentity", "currlatestprice"));
        assertEquals(Arrays.asList(90, 20), column(view, "currquoentity", "currmaxtaxprice"));
        assertEquals(Arrays.asList(80, 20), column(view, "currquoentity", "currminitaxprice"));
        assertEquals("Steel", view.getModel().getValue("currmaterialnametext", 0));
        assertEquals(Arrays.asList(20, 85, 80, 90), column(view, "pastquoentity", "pastlatestprice"));
        assertEquals(4, ((EntryGrid) view.getControl("pastquoentity")).getCellStyles().size());
        assertFalse(view.isVisible("currprice"));
        assertTrue(view.getModel().getEntryEntity("supplierrankentry").isEmpty());
        assertFalse(view.isVisible("flexpanelap43"));
        assertEquals("按行项目", text(view, "quotemode"));
        assertEquals("价外税（含税）", text(view, "taxtype"));
    }

    @Test
    void clickingALineRanksItsSuppliersAndChartsIt() {
        FormView view = openHall(bill(10, q(0, a, 90, 5), q(0, b, 80, 4), q(0, a, 85, 3), q(1, b, 20, 2)));

        ((EntryGrid) view.getControl("currquoentity")).clickRow(0);

        assertEquals(Arrays.asList(85, 80), column(view, "supplierrankentry", "ranktaxprice"));
        PointLineChart chart = view.getControl("entrychart");
        assertEquals("Steel", chart.getSeries().get(0).getName());
        assertEquals(4, chart.getXAxes().get(0).getCategorys().length);
        assertEquals(Arrays.asList(90, 80, 85, 85), chart.getSeries().get(0).getData().stream()
                .map(d -> ((BigDecimal) d).intValue()).collect(Collectors.toList()));
        assertTrue(view.isVisible("flexpanelap43"));

        view.setValue("rangkingtype", "1");
        assertEquals(Arrays.asList(80, 85), column(view, "supplierrankentry", "ranktaxprice"));
        ((EntryGrid) view.getControl("currquoentity")).select(0, 1);
        assertTrue(view.getModel().getEntryEntity("supplierrankentry").isEmpty());
    }

    @Test
    void aNewQuoteShowsOnRefreshAndTheExtensionSeesEachBind() {
        List<String> sources = new ArrayList<>();
        PluginProxy.register("SCM_COMMON_BID_ENTRYHALL",
                (IBidHallByEntryPlugin) (view, bill, source) -> sources.add(source));
        DynamicObject bill = bill(10, q(0, a, 90, 5));
        FormView view = openHall(bill);
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_bidbill");
        DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
        quote.set("materialrowid", bill.getDynamicObjectCollection("materialentry").get(1).getLong("id"));
        quote.set("quotesupplier", b);
        quote.set("quotetaxprice", new BigDecimal("30"));
        quote.set("quotedate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});

        view.invokeOperation("refresh");

        assertEquals(Arrays.asList(90, 30), column(view, "currquoentity", "currlatestprice"));
        assertEquals(2, view.getModel().getEntryEntity("pastquoentity").size());
        assertEquals(Arrays.asList("sou", "sou"), sources);
    }

    @Test
    void theHallOpensItsDialogsAndAtTheEndConfirmsTheLatestQuotesPerLine() {
        DynamicObject bill = bill(40, q(0, a, 90, 20), q(0, b, 80, 19), q(0, a, 70, 18));
        FormView view = openHall(bill);
        for (String[] op : new String[][]{{"viewall", "sou_quoteview"}, {"getsigninfo", "sou_bidsign_info"}}) {
            view.invokeOperation(op[0]);
            assertEquals(op[1], view.getLastShownForm().getEntityId());
            assertEquals(bill.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("bidBillId"));
        }

        ((CountDown) view.getControl("countdownap")).end();

        DynamicObject ended = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_bidbill");
        assertEquals("D", ended.getString("bidstatus"));
        assertEquals(2, ended.getInt("bidnum"));
        DynamicObject steel = ended.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(a.getLong("id"), steel.getLong("winsupplier"));
        assertEquals(0, new BigDecimal("70").compareTo(steel.getBigDecimal("wintaxprice")));
        assertEquals("F", ended.getDynamicObjectCollection("supquoentry").get(0).getString("supentrystatus"));
        assertEquals("G", ended.getDynamicObjectCollection("supquoentry").get(1).getString("supentrystatus"));
        assertEquals("当前状态：评标中", text(view, "bidstatus"));
    }
}
