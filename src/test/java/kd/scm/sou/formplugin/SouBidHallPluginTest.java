/*
 * Tests the whole-bill bid hall (sou_bidhall) opened from the bid bill. Bills are built with
 * quotes a minute apart and an open time some minutes in the past. The tests check the rule
 * labels, quote list, ranking and trend chart; evaluation when the main countdown ends; the redraw
 * cadence of the autorefresh countdown; and the dialogs and restart of a paused bid. Its static
 * helpers (ago, openHall, text, countDown) are also used by the per-line hall test.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest;

class SouBidHallPluginTest {
    private DynamicObject[] suppliers;

    @BeforeEach
    void reset() {
        Store.reset();
        suppliers = new DynamicObject[]{save("bd_supplier"), save("bd_supplier"), save("bd_supplier")};
    }

    /**
     * Returns a time the given number of minutes before now.
     */
    static Date ago(long minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /** An audited whole-bill bid opened the given minutes ago; suppliers 1, 2, 3, 1... quote the amounts a minute apart. */
    private DynamicObject bill(String bidstatus, long openedAgo, int... amounts) {
        // sumtaxamount has three decimals so the hall's rounding shows: 1000.456 is displayed as
        // 1000.46.
        DynamicObject bill = SouBidBillEditPluginTest.bill("C", bidstatus, with("opendate", ago(openedAgo),
                "reducetype", "A", "bidcount", 3, "sumtaxamount", new BigDecimal("1000.456")));
        // Quote i goes to supplier i % 3 and is dated amounts.length - i minutes ago, so later
        // amounts are newer; each quote also adds a supquoentry row for its supplier, so the
        // suppliers repeat there.
        for (int i = 0; i < amounts.length; i++) {
            set(bill.getDynamicObjectCollection("quoentry").addNew(), "quotesupplier", suppliers[i % 3],
                    "quoteamount", amounts[i], "quotedate", ago(amounts.length - i), "ipaddress", "10.0.0.1");
            set(bill.getDynamicObjectCollection("supquoentry").addNew(), "entrysupplier", suppliers[i % 3]);
        }
        return save(bill);
    }

    /** The hall as the bid bill opens it (op bidhall). */
    static FormView openHall(DynamicObject bill) {
        FormView edit = open("sou_bidbill", bill);
        opened(edit, "bidhall");
        return edit.getLastShownForm();
    }

    static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    static CountDown countDown(FormView view, String key) {
        return view.getControl(key);
    }

    @Test
    void showsBidRulesQuotesRankingAndTrend() {
        // Seven quotes cycle through the three suppliers; the bid opened 10 minutes ago, so with
        // the 30-minute bid time the countdown shows just under or at 20 minutes.
        FormView view = openHall(bill("C", 10, 1200, 1180, 1190, 1150, 1100, 1120, 1050));

        assertEquals("sou_bidhall", view.getEntityId());
        assertEquals("Steel（发起方：Org）", text(view, "title"));
        assertEquals("当前状态：竞价中", text(view, "bidstatus"));
        int left = countDown(view, "countdownap").getDuration();
        assertTrue(left > 19 * 60 && left <= 20 * 60);
        assertEquals(1, countDown(view, "autorefresh_cd").getDuration());
        assertEquals(Arrays.asList("30分钟", "按比例(%)", "3次", "自由报价"), Arrays.asList(text(view, "bidtime"),
                text(view, "reducetype"), text(view, "bidcount"), text(view, "quotationtrend")));
        assertEquals("1000.46", view.getModel().getValue("sumtaxamount").toString());
        assertTrue(view.isVisible("tblterminate") && !view.isVisible("tblstart"));
        // The quote grid lists only the five newest amounts, newest first; the ranking takes each
        // supplier's latest quote (1120, 1100, 1050), highest first by default, while the chart
        // keeps all seven oldest first.
        assertEquals(Arrays.asList(1050, 1120, 1100, 1150, 1190), column(view, "entryentity", "quoteamt"));
        assertEquals(Arrays.asList(1120, 1100, 1050), column(view, "supplierrankentry", "rankquoteamount"));
        PointLineChart chart = view.getControl("tendencychart");
        assertEquals(7, chart.getXAxes().get(0).getCategorys().length);
        assertEquals(Arrays.asList(1200, 1180, 1190, 1150, 1100, 1120, 1050), chart.getSeries().get(0).getData());
        countDown(view, "countdownap").end();
        // After the countdown ends, the redraw gives one cell style per listed quote, five in all.
        assertEquals(5, ((EntryGrid) view.getControl("entryentity")).getCellStyles().size());
    }

    @Test
    void timeOverEvaluatesTheBidOnce() {
        // Opened 40 minutes ago, past the 30-minute bid time; a third supplier is added with no
        // quote, and the currency is cleared on save.
        DynamicObject bill = bill("C", 40, 900, 800);
        set(bill.getDynamicObjectCollection("supquoentry").addNew(), "entrysupplier", suppliers[2]);
        FormView view = openHall(save(bill, "curr", null));

        countDown(view, "countdownap").end();

        DynamicObject ended = reload(bill);
        assertEquals("D", ended.getString("bidstatus"));
        assertEquals(2, ended.getInt("bidnum"));
        // The supplier without a quote gets status E, and supplier 1 keeps 800 as its last quote.
        assertEquals("E", ended.getDynamicObjectCollection("supquoentry").get(2).getString("supentrystatus"));
        num(800, ended.getDynamicObjectCollection("supquoentry").get(1).get("lastquoteamount"));
        assertEquals("当前状态：评标中", text(view, "bidstatus"));
        assertFalse(view.isVisible("tblterminate"));
        // Putting the status back to C and ticking autorefresh leaves it at C, so evaluation does
        // not run a second time.
        save(ended, "bidstatus", "C");
        countDown(view, "autorefresh_cd").end();
        assertEquals("C", reload(bill).getString("bidstatus"));
    }

    @Test
    void autoRefreshRedrawsEveryFourthTickAndOnPause() {
        DynamicObject bill = bill("C", 10, 900);
        FormView view = openHall(bill);
        CountDown refresh = countDown(view, "autorefresh_cd");
        bill = reload(bill);
        set(bill.getDynamicObjectCollection("quoentry").addNew(), "quotesupplier", suppliers[1], "quoteamount", 700,
                "quotedate", new Date());
        save(bill);

        // The quote saved after opening stays unseen through four autorefresh ends and appears on
        // the fifth, and the refresh duration stays at 1.
        for (int tick = 1; tick <= 4; tick++) {
            refresh.end();
            assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        }
        refresh.end();
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(1, refresh.getDuration());

        Date paused = new Date();
        // A pause with remaining time is picked up on the very next tick, which updates the status
        // label and pauses the main countdown.
        save(reload(bill), "bidstatus", "I", "pausetime", paused, "pausestarttime", paused, "bidrestoftime", 300000L);
        refresh.end();
        assertEquals("当前状态：已暂停", text(view, "bidstatus"));
        assertTrue(countDown(view, "countdownap").isPaused());
    }

    @Test
    void rankingOrderAndImageFollowTheUser() {
        FormView view = openHall(bill("C", 10, 900, 800, 950));
        // rangkingtype "1" ranks ascending; clicking imageap1 copies the value cached under that
        // key into the imageap field.
        view.setValue("rangkingtype", "1");
        assertEquals(Arrays.asList(800, 900, 950), column(view, "supplierrankentry", "rankquoteamount"));
        view.getPageCache().put("imageap1", "http://img/1.png");
        view.click("imageap1");
        assertEquals("http://img/1.png", view.getModel().getValue("imageap"));

        // With quotationtrend "3", the ranking type cannot be changed.
        view = openHall(save(bill("C", 10, 900, 800), "quotationtrend", "3"));
        assertEquals(Arrays.asList(900, 800), column(view, "supplierrankentry", "rankquoteamount"));
        assertFalse(view.isEnable("rangkingtype"));
    }

    @Test
    void dialogsAndRestartOfAPausedBid() {
        // A paused bill (status I) shows the start button, and the three dialogs each receive the
        // bill id as bidBillId.
        DynamicObject bill = bill("I", 10, 900);
        FormView view = openHall(bill);
        assertTrue(view.isVisible("tblstart"));
        for (String[] op : new String[][]{{"viewall", "sou_quoteview"}, {"getsigninfo", "sou_bidsign_info"},
            {"dealexception", "sou_exception"}}) {
            assertEquals(op[1], opened(view, op[0]));
            assertEquals(bill.getPkValue(), param(view, "bidBillId"));
        }
        // bidstart sets status C and stamps pausestarttime; a second bidstart on the now-running
        // bid is refused with a message.
        view.invokeOperation("bidstart");
        assertEquals("C", reload(bill).getString("bidstatus"));
        assertTrue(reload(bill).getDate("pausestarttime") != null);
        assertEquals("当前状态：竞价中", text(view, "bidstatus"));
        view.invokeOperation("bidstart");
        assertEquals("不是暂停状态的无需启动。", last(view));

        // The exception dialog is the last form shown, since it was opened third in the loop;
        // confirming result A puts the bill back into status I.
        FormView exception = view.getLastShownForm();
        exception.setValue("result", "A");
        exception.invokeOperation("confirm");
        assertEquals("I", reload(bill).getString("bidstatus"));
        assertEquals("当前状态：已暂停", text(view, "bidstatus"));
    }
}
