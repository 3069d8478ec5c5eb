package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidHallPluginTest {
    private static final long MINUTE = 60000L;
    private DynamicObject[] suppliers;

    @BeforeEach
    void reset() {
        Store.reset();
        suppliers = new DynamicObject[]{save("bd_supplier"), save("bd_supplier"), save("bd_supplier")};
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An audited whole-bill bid of 30 minutes opened the given minutes ago, with one quote per amount. */
    private DynamicObject bill(String bidstatus, long openedAgo, int... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("billstatus", "C");
        bill.set("bidstatus", bidstatus);
        bill.set("name", "Steel");
        bill.set("org", save("bos_org", "name", "Org"));
        bill.set("curr", save("bd_currency", "sign", "¥", "amtprecision", 2));
        bill.set("bidtime", 30);
        bill.set("opendate", new Date(System.currentTimeMillis() - openedAgo * MINUTE));
        bill.set("quotationtrend", "1");
        bill.set("reducetype", "A");
        bill.set("bidcount", 3);
        bill.set("sumtaxamount", new BigDecimal("1000.456"));
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
            quote.set("quotesupplier", suppliers[i % suppliers.length]);
            quote.set("quoteamount", new BigDecimal(amounts[i]));
            quote.set("quotedate", new Date(System.currentTimeMillis() - (amounts.length - i) * MINUTE));
            quote.set("ipaddress", "10.0.0.1");
            bill.getDynamicObjectCollection("supquoentry").addNew().set("entrysupplier", suppliers[i % suppliers.length]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** The hall as the bid bill opens it (op bidhall). */
    static FormView openHall(DynamicObject bill) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_bidbill");
        param.setPkId(bill.getPkValue());
        FormView edit = FormHost.open(param);
        edit.invokeOperation("bidhall");
        return edit.getLastShownForm();
    }

    static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    private static List<Integer> ranking(FormView view) {
        return view.getModel().getEntryEntity("supplierrankentry").stream()
                .map(r -> r.getBigDecimal("rankquoteamount").intValue()).collect(Collectors.toList());
    }

    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_bidbill");
    }

    @Test
    void theHallShowsTheBidItsRulesQuotesRankingAndTrend() {
        FormView view = openHall(bill("C", 10, 900, 800, 950));

        assertEquals("sou_bidhall", view.getEntityId());
        assertEquals("Steel（发起方：Org）", text(view, "title"));
        assertEquals("当前状态：竞价中", text(view, "bidstatus"));
        assertEquals("19", text(view, "minutes"));
        int left = ((CountDown) view.getControl("countdownap")).getDuration();
        assertTrue(left > 19 * 60 && left <= 20 * 60);
        assertEquals(1, ((CountDown) view.getControl("autorefresh_cd")).getDuration());
        assertEquals("30分钟", text(view, "bidtime"));
        assertEquals("按比例(%)", text(view, "reducetype"));
        assertEquals("3次", text(view, "bidcount"));
        assertEquals("自由报价", text(view, "quotationtrend"));
        assertEquals(0, new BigDecimal("1000.46").compareTo((BigDecimal) view.getModel().getValue("sumtaxamount")));
        assertTrue(view.isVisible("tblterminate") && !view.isVisible("tblstart"));
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(Arrays.asList(950, 900, 800), ranking(view));
        PointLineChart chart = view.getControl("tendencychart");
        assertEquals(3, chart.getXAxes().get(0).getCategorys().length);
        assertEquals(3, chart.getSeries().get(0).getData().size());
    }

    @Test
    void onlyFiveQuotesAreListedAndRepeatedIPsAreMarked() {
        FormView view = openHall(bill("C", 10, 900, 800, 950, 700, 750, 600));
        assertEquals(5, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(3, ranking(view).size());
        ((CountDown) view.getControl("countdownap")).end();
        assertEquals(5, ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).getCellStyles().size());
    }

    @Test
    void whenTheTimeIsOverTheBidIsEvaluatedOnceAndTheSuppliersUpdated() {
        DynamicObject bill = bill("C", 40, 900, 800);
        bill.getDynamicObjectCollection("supquoentry").addNew().set("entrysupplier", suppliers[2]);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView view = openHall(bill);

        ((CountDown) view.getControl("countdownap")).end();

        DynamicObject ended = reload(bill);
        assertEquals("D", ended.getString("bidstatus"));
        assertEquals(2, ended.getInt("bidnum"));
        assertEquals("E", ended.getDynamicObjectCollection("supquoentry").get(2).getString("supentrystatus"));
        assertEquals(0, new BigDecimal("800").compareTo(
                ended.getDynamicObjectCollection("supquoentry").get(1).getBigDecimal("lastquoteamount")));
        assertEquals("当前状态：评标中", text(view, "bidstatus"));
        assertFalse(view.isVisible("tblterminate"));

        ended.set("bidstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{ended});
        ((CountDown) view.getControl("autorefresh_cd")).end();
        assertEquals("C", reload(bill).getString("bidstatus"));
    }

    @Test
    void theAutoRefreshRedrawsEveryFourthTickAfterTheFirstAndOnceAPause() {
        DynamicObject bill = bill("C", 10, 900);
        FormView view = openHall(bill);
        CountDown refresh = view.getControl("autorefresh_cd");
        bill = reload(bill);
        bill.getDynamicObjectCollection("quoentry").addNew().set("quoteamount", new BigDecimal("700"));
        bill.getDynamicObjectCollection("quoentry").get(1).set("quotesupplier", suppliers[1]);
        bill.getDynamicObjectCollection("quoentry").get(1).set("quotedate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});

        for (int tick = 1; tick <= 4; tick++) {
            refresh.end();
            assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        }
        refresh.end();
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(1, refresh.getDuration());

        Date paused = new Date();
        bill = reload(bill);
        bill.set("bidstatus", "I");
        bill.set("pausetime", paused);
        bill.set("pausestarttime", paused);
        bill.set("bidrestoftime", 5 * MINUTE);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        refresh.end();
        assertEquals("当前状态：已暂停", text(view, "bidstatus"));
        assertTrue(((CountDown) view.getControl("countdownap")).isPaused());
    }

    @Test
    void theRankingOrderAndTheImageFollowTheUser() {
        FormView view = openHall(bill("C", 10, 900, 800, 950));
        view.setValue("rangkingtype", "1");
        assertEquals(Arrays.asList(800, 900, 950), ranking(view));

        view.getPageCache().put("imageap1", "http://img/1.png");
        view.click("imageap1");
        assertEquals("http://img/1.png", view.getModel().getValue("imageap"));

        DynamicObject falling = bill("C", 10, 900, 800);
        falling.set("quotationtrend", "3");
        SaveServiceHelper.save(new DynamicObject[]{falling});
        view = openHall(falling);
        assertEquals(Arrays.asList(900, 800), ranking(view));
        assertFalse(view.isEnable("rangkingtype"));
    }

    @Test
    void theHallOpensTheQuoteListExceptionAndSignInDialogsAndRestartsAPausedBid() {
        DynamicObject bill = bill("I", 10, 900);
        FormView view = openHall(bill);
        for (String[] op : new String[][]{{"viewall", "sou_quoteview"}, {"getsigninfo", "sou_bidsign_info"},
            {"dealexception", "sou_exception"}}) {
            view.invokeOperation(op[0]);
            assertEquals(op[1], view.getLastShownForm().getEntityId());
            assertEquals(bill.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("bidBillId"));
        }
        assertTrue(view.isVisible("tblstart"));

        view.invokeOperation("bidstart");
        DynamicObject restarted = reload(bill);
        assertEquals("C", restarted.getString("bidstatus"));
        assertTrue(restarted.getDate("pausestarttime") != null);
        assertEquals("当前状态：竞价中", text(view, "bidstatus"));
        view.invokeOperation("bidstart");
        assertEquals("不是暂停状态的无需启动。", view.getMessages("error").get(0));

        FormView exception = view.getLastShownForm();
        exception.setValue("result", "A");
        exception.invokeOperation("confirm");
        assertEquals("I", reload(bill).getString("bidstatus"));
        assertEquals("当前状态：已暂停", text(view, "bidstatus"));
    }
}
