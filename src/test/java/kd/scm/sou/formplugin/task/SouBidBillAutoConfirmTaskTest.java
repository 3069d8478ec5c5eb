/*
 * Runs SouBidBillAutoConfirmTask over bid bills seeded in the store and checks what it writes
 * back. endedBill builds a bill whose bidding window closed a minute before the run, with one
 * material line, quotes of 900 by supplier A and 950 by supplier B, and one supquoentry row per
 * supplier. Each test calls run() once, then reloads the bills to read bidstatus, winner fields
 * and supplier row statuses, and inspects the operations, messages and dispatched service calls
 * that Store records. quotemode, autoconfirm and bidnum decide whether a bill moves to evaluation,
 * is awarded as a whole or per line, or is ended with no bids.
 */
package kd.scm.sou.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidBillAutoConfirmTaskTest {
    /**
     * Saved again before each test; their bizpartner ids 501 and 502 are where the notices are
     * addressed.
     */
    private DynamicObject supplierA;
    private DynamicObject supplierB;

    @BeforeEach
    void seed() {
        Store.reset();
        supplierA = save(supplier("A", 501L));
        supplierB = save(supplier("B", 502L));
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject supplier(String name, long bizPartner) {
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        supplier.set("name", name);
        supplier.set("bizpartner_id", bizPartner);
        return supplier;
    }

    /** A bid bill whose bidding ended a minute ago, with one line and a quote of 900 by A and 950 by B. */
    private DynamicObject endedBill(String quotemode, boolean autoconfirm, int bidnum) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("billno", "JJ-001");
        bill.set("billstatus", "C");
        bill.set("bidstatus", "C");
        bill.set("quotemode", quotemode);
        bill.set("autoconfirm", autoconfirm);
        bill.set("bidnum", bidnum);
        // opendate 31 minutes ago plus a bidtime of 30 puts the end of bidding one minute before
        // now; a bidtime of 60 keeps a bill running.
        bill.set("bidtime", 30);
        bill.set("opendate", new Date(System.currentTimeMillis() - 31 * 60000L));
        bill.set("sumtaxamount", new BigDecimal("1000"));
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("bd_operator");
        person.set("id", 77L);
        person.set("name", "buyer");
        bill.set("person", person);
        // The single material line has price 100, tax price 113 and tax amount 1000, and points
        // back to pm_purapplybill 9001, which the feedback call later reports.
        DynamicObject line = bill.getDynamicObjectCollection("materialentry").addNew();
        line.set("price", new BigDecimal("100"));
        line.set("taxprice", new BigDecimal("113"));
        line.set("taxamount", new BigDecimal("1000"));
        line.set("srcbilltype", "pm_purapplybill");
        line.set("srcbillid", "9001");
        // The bill is saved before the quotes are added, and each quote copies the material line's
        // id into materialrowid.
        save(bill);
        quote(bill, supplierA, "900", 10);
        quote(bill, supplierB, "950", 5);
        // Each supplier row links to a sou_bidsign_info enrollment whose id is the supplier id
        // plus 1000.
        for (DynamicObject supplier : Arrays.asList(supplierA, supplierB)) {
            DynamicObject row = bill.getDynamicObjectCollection("supquoentry").addNew();
            row.set("entrysupplier", supplier);
            DynamicObject enroll = BusinessDataServiceHelper.newDynamicObject("sou_bidsign_info");
            enroll.set("id", supplier.getLong("id") + 1000);
            row.set("supenroll", enroll);
        }
        return save(bill);
    }

    /**
     * Quote price and tax price are a tenth of the amount, so 900 gives 90 and 950 gives 95;
     * quotedate is minutesAgo before now, which makes B's quote (5 minutes) newer than A's (10).
     */
    private static void quote(DynamicObject bill, DynamicObject supplier, String amount, int minutesAgo) {
        DynamicObject quote = bill.getDynamicObjectCollection("quoentry").addNew();
        quote.set("quotesupplier", supplier);
        quote.set("materialrowid", bill.getDynamicObjectCollection("materialentry").get(0).getString("id"));
        quote.set("quoteamount", new BigDecimal(amount));
        quote.set("quoteprice", new BigDecimal(amount).divide(BigDecimal.TEN));
        quote.set("quotetaxprice", new BigDecimal(amount).divide(BigDecimal.TEN));
        quote.set("quotedate", new Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_bidbill");
    }

    /**
     * Passes null as the task's parameter map; the task then acts on the bills found in the store.
     */
    private static void run() {
        new SouBidBillAutoConfirmTask().execute(RequestContext.get(), null);
    }

    @Test
    void endedBillsGoToEvaluationOrEndAndKeepTheSuppliersLastQuote() {
        // Three bills without autoconfirm: quoted and running have bidnum 2 and unquoted has 0,
        // and running's bidtime of 60 keeps it open.
        DynamicObject quoted = endedBill("1", false, 2);
        DynamicObject unquoted = endedBill("1", false, 0);
        DynamicObject running = endedBill("1", false, 2);
        running.set("bidtime", 60);
        save(running);

        run();

        // The bill with bids moves to D, and supplier A's row copies A's last quote amount 900 and
        // its date; the bill with no bids goes to G, the running one keeps C, and no sendmsgtowin
        // operation is recorded.
        DynamicObject evaluating = reload(quoted);
        assertEquals("D", evaluating.getString("bidstatus"));
        DynamicObject rowA = evaluating.getDynamicObjectCollection("supquoentry").get(0);
        assertEquals(0, new BigDecimal("900").compareTo(rowA.getBigDecimal("lastquoteamount")));
        assertNotNull(rowA.getDate("lastquotedate"));
        assertEquals("G", reload(unquoted).getString("bidstatus"));
        assertEquals("C", reload(running).getString("bidstatus"));
        assertTrue(Store.get().operations.stream().noneMatch(op -> "sendmsgtowin".equals(op.get("key"))));
    }

    @Test
    void wholeBillAutoConfirmAwardsTheLowestAmountAndScalesTheLinePrices() {
        // Quote mode 1 with autoconfirm awards the whole bill to the lowest amount, A's 900
        // against B's 950, and moves it to E with a decide date.
        DynamicObject bill = endedBill("1", true, 2);

        run();

        DynamicObject confirmed = reload(bill);
        assertEquals("E", confirmed.getString("bidstatus"));
        assertNotNull(confirmed.getDate("decidedate"));
        assertEquals(supplierA.getLong("id"), confirmed.getLong("supplier"));
        DynamicObject line = confirmed.getDynamicObjectCollection("materialentry").get(0);
        // Line prices scale by the winning amount over sumtaxamount, 900 / 1000 = 0.9: 100 × 0.9 =
        // 90 and 113 × 0.9 = 101.7, and winamount is 900.
        assertEquals(0, new BigDecimal("90").compareTo(line.getBigDecimal("winprice")));
        assertEquals(0, new BigDecimal("101.7").compareTo(line.getBigDecimal("wintaxprice")));
        assertEquals(0, new BigDecimal("900").compareTo(line.getBigDecimal("winamount")));
        List<String> statuses = confirmed.getDynamicObjectCollection("supquoentry").stream()
                .map(r -> r.getString("supentrystatus")).collect(Collectors.toList());
        // Row statuses follow supplier order: F for A, the winner, and G for B.
        assertEquals(Arrays.asList("F", "G"), statuses);
    }

    @Test
    void perLineAutoConfirmPicksTheBestNewestQuoteOfEachLine() {
        // Quote mode 2 awards per line; with quotationtrend 3, B's newer quote at tax price 95
        // wins over A's older one at 90, and B's row turns F.
        DynamicObject bill = endedBill("2", true, 2);
        bill.set("quotationtrend", "3");
        save(bill);

        run();

        DynamicObject line = reload(bill).getDynamicObjectCollection("materialentry").get(0);
        assertEquals(supplierB.getLong("id"), line.getLong("winsupplier"));
        assertEquals(0, new BigDecimal("95").compareTo(line.getBigDecimal("wintaxprice")));
        assertEquals("F", reload(bill).getDynamicObjectCollection("supquoentry").get(1).getString("supentrystatus"));
    }

    @Test
    void confirmedBillsNotifyWinnersAndLosersAndFeedBackTheRequisitions() {
        // With a quo_bidbill sharing billno JJ-001 and an enabled pbd_apiconfig numbered CQSCM
        // stored before the run, the awarded bill produces both notices and a requisition feedback
        // call.
        DynamicObject quoBill = BusinessDataServiceHelper.newDynamicObject("quo_bidbill");
        quoBill.set("billno", "JJ-001");
        quoBill.set("name", "steel");
        save(quoBill);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pbd_apiconfig");
        config.set("number", "CQSCM");
        config.set("enable", true);
        save(config);
        DynamicObject bill = endedBill("1", true, 2);

        run();

        List<Map<String, Object>> messages = Store.get().messages;
        // The winner notice comes first, sent by person 77 and linking to the quo_bidbill by its
        // id; the loser notice goes to B's bizpartner 502.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).get("content").toString().contains("已中标"));
        assertTrue(messages.get(1).get("content").toString().contains("未中标"));
        assertEquals("77", messages.get(0).get("senderId"));
        assertEquals(Arrays.asList(502L), messages.get(1).get("bizPartnerIds"));
        assertTrue(messages.get(0).get("contentUrl").toString().endsWith("formId=quo_bidbill&pkId=" + quoBill.getLong("id")));
        List<Object> keys = Store.get().operations.stream().map(op -> op.get("key")).collect(Collectors.toList());
        assertTrue(keys.containsAll(Arrays.asList("sendmsgtowin", "sendmsgtofail")));
        // The first dispatched call passes requisition 9001, read from srcbillid as a long, with
        // status B to upApplyBidStatus, and the bill still ends in E.
        Map<String, Object> call = Store.get().dispatched.get(0);
        assertEquals("scmc.pm.PmSupColService.upApplyBidStatus", call.get("service"));
        Map<?, ?> arg = (Map<?, ?>) ((List<?>) call.get("args")).get(0);
        assertEquals(Arrays.asList(9001L), arg.get("ids"));
        assertEquals("B", arg.get("status"));
        assertEquals("E", reload(bill).getString("bidstatus"));
    }

    @Test
    void aBillNobodyBidOnIsEndedEvenWithAutoConfirm() {
        // A bidnum of 0 ends the bill in G even though autoconfirm is set, and no decide date is
        // written.
        DynamicObject bill = endedBill("1", true, 0);

        run();

        DynamicObject ended = reload(bill);
        assertEquals("G", ended.getString("bidstatus"));
        assertNull(ended.getDate("decidedate"));
    }
}
