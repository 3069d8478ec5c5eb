package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouExceptionPluginTest {
    private DynamicObject supplierA;
    private DynamicObject supplierB;

    @BeforeEach
    void seed() {
        // Store is reset so that bills and suppliers from other tests do not leak in.
        Store.reset();
        supplierA = save(BusinessDataServiceHelper.newDynamicObject("bd_supplier"));
        supplierB = save(BusinessDataServiceHelper.newDynamicObject("bd_supplier"));
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A bid bill of 30 minutes opened 10 minutes ago, where A quoted 900 and B did not. */
    private DynamicObject bidBill(String bidstatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("bidstatus", bidstatus);
        bill.set("bidtime", 30);
        // Opened 10 minutes ago with 30 minutes of bidding, so about 20 minutes remain when a
        // pause is taken.
        bill.set("opendate", new Date(System.currentTimeMillis() - 10 * 60000L));
        DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
        quote.set("quotesupplier", supplierA);
        quote.set("quoteamount", new BigDecimal("900"));
        quote.set("quotedate", new Date());
        // Both suppliers are invited, but only A has a quote entry.
        bill.getDynamicObjectCollection("supquoentry").addNew().set("entrysupplier", supplierA);
        bill.getDynamicObjectCollection("supquoentry").addNew().set("entrysupplier", supplierB);
        return save(bill);
    }

    private static FormView open(DynamicObject bill) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_exception");
        param.setCustomParam("bidBillId", bill.getPkValue());
        return FormHost.open(param);
    }

    private static FormView confirm(DynamicObject bill, String result) {
        FormView view = open(bill);
        view.setValue("result", result);
        view.setValue("suggestion", "why");
        view.invokeOperation("confirm");
        return view;
    }

    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_bidbill");
    }

    private static List<String> offered(FormView view) {
        ComboEdit result = view.getControl("result");
        return result.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void theResultsOfferedFollowTheBidStatus() {
        assertEquals(Arrays.asList("A", "B", "C"), offered(open(bidBill("C"))));
        assertEquals(Arrays.asList("B", "C", "D"), offered(open(bidBill("I"))));
        assertEquals(Arrays.asList("B", "C"), offered(open(bidBill("D"))));
    }

    @Test
    void pausingKeepsTheRemainingTimeAndTheBestAmount() {
        DynamicObject bill = bidBill("C");

        FormView view = confirm(bill, "A");

        DynamicObject paused = reload(bill);
        assertEquals("I", paused.getString("bidstatus"));
        long rest = paused.getLong("bidrestoftime");
        // The remaining time is 30 − 10 = 20 minutes, less the test's own runtime, hence the
        // window above 19 minutes and up to 20.
        assertTrue(rest > 19 * 60000L && rest <= 20 * 60000L);
        assertNotNull(paused.getDate("pausetime"));
        // The pause keeps the best quoted amount, here A's only quote of 900.
        assertEquals(0, new BigDecimal("900").compareTo(paused.getBigDecimal("pauseamt")));
        // The suggestion text is stored in the bill's terminate field.
        assertEquals("why", paused.getString("terminate"));
        assertTrue(view.isClosed());
    }

    @Test
    void restartingAPausedBillBidsAgainAndALaterPauseCountsFromTheRestart() {
        DynamicObject bill = bidBill("C");
        confirm(bill, "A");
        // Restart sets the status back to "C" and stamps pausestarttime, which later pauses count
        // from.
        confirm(bill, "D");
        DynamicObject restarted = reload(bill);
        assertEquals("C", restarted.getString("bidstatus"));
        assertNotNull(restarted.getDate("pausestarttime"));

        confirm(bill, "A");
        long rest = reload(bill).getLong("bidrestoftime");
        // The second pause counts from the restart, so the remaining time drops by less than a
        // minute of test runtime.
        assertTrue(rest <= restarted.getLong("bidrestoftime") && rest > restarted.getLong("bidrestoftime") - 60000L);
    }

    @Test
    void endingEarlyEvaluatesAndMarksTheSuppliersThatDidNotBid() {
        DynamicObject bill = bidBill("C");

        confirm(bill, "B");

        DynamicObject ended = reload(bill);
        assertEquals("D", ended.getString("bidstatus"));
        // Ending early marks the invited supplier without a quote (B) "E" and gives A its last
        // quoted amount, 900.
        assertEquals("", ended.getDynamicObjectCollection("supquoentry").get(0).getString("supentrystatus"));
        assertEquals("E", ended.getDynamicObjectCollection("supquoentry").get(1).getString("supentrystatus"));
        assertEquals(0, new BigDecimal("900").compareTo(
                ended.getDynamicObjectCollection("supquoentry").get(0).getBigDecimal("lastquoteamount")));
    }

    @Test
    void failingEndsTheProjectUnlessAnOrderCameFromIt() {
        DynamicObject bill = bidBill("D");
        confirm(bill, "C");
        // With no order made from it, failing moves an ended bill to "G".
        assertEquals("G", reload(bill).getString("bidstatus"));

        DynamicObject ordered = bidBill("D");
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        // A purchase order line whose srcbillid is this bill blocks failing: the status stays "D",
        // one message is shown and the dialog stays open.
        order.getDynamicObjectCollection("billentry").addNew().set("srcbillid", ordered.getLong("id"));
        save(order);
        FormView view = confirm(ordered, "C");
        assertEquals("D", reload(ordered).getString("bidstatus"));
        assertEquals(1, view.getMessages("message").size());
        assertFalse(view.isClosed());
    }

    @Test
    void aResultThatDoesNotFitTheStatusIsRefused() {
        DynamicObject bill = bidBill("D");

        FormView pause = confirm(bill, "A");
        FormView restart = confirm(bill, "D");
        FormView none = open(bill);
        none.invokeOperation("confirm");

        // Pause needs a running bill, restart needs a paused one, and confirm without a result is
        // refused; none of the three changes the status.
        assertEquals("只有竞价中的单据，才能暂停竞价。", pause.getMessages("error").get(0));
        assertEquals("不是暂停状态的无需启动。", restart.getMessages("error").get(0));
        assertEquals("请填写处理结果。", none.getMessages("error").get(0));
        assertEquals("D", reload(bill).getString("bidstatus"));
    }
}
