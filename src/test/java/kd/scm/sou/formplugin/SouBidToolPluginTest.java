/*
 * Tests the bid evaluation tool (sou_bidtool), opened with a bill id. Fixtures build one two-line
 * bill and add either per-line quotes (entryBid) or whole-bill quotes (wholeBid) from Seed
 * suppliers A and B. The tests cover the loaded statistics, the history and summary tabs, the
 * award-field arithmetic, automatic lowest/highest awarding, the batch rate dialogs, creating or
 * reopening the award bill, and lock release on close. The static helpers reach into the tool's
 * entries: entryentity for per-line rows with their subentryentity supplier rows, and
 * entryentity_all for whole-bill rows.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.Seed.ago;
import static kd.scm.sou.formplugin.Seed.assertDec;
import static kd.scm.sou.formplugin.Seed.dec;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.row;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouBidToolPluginTest {
    private Seed seed;

    @BeforeEach
    void seed() {
        seed = new Seed();
    }

    /** M1 10 × 113 (100 net), M2 5 × 226 (200 net). */
    private DynamicObject bid(String quotemode, String trend) {
        // quotemode and quotationtrend always get the same value here; "2" is used for per-line
        // bids and "1" for whole-bill bids.
        DynamicObject bill = obj("sou_bidbill", "billno", "JJ1", "quotemode", quotemode, "taxtype", "1",
                "quotationtrend", trend, "curr", seed.cur, "totalquote", true);
        // Each line totals 1130 tax and 1000 net (10 × 113 and 5 × 226), so the bill totals 2260
        // tax and 2000 net.
        row(bill, "materialentry", "material", seed.mat1, "materialnametext", "M1", "qty", 10, "price", 100, "taxprice", 113);
        row(bill, "materialentry", "material", seed.mat2, "materialnametext", "M2", "qty", 5, "price", 200, "taxprice", 226);
        return save(bill);
    }

    private String rowId(DynamicObject bill, int i) {
        // Quote rows link to a material line through this id, kept as a string.
        return bill.getDynamicObjectCollection("materialentry").get(i).getString("id");
    }

    /** Per line: A quotes M1 110 and M2 220, B quotes M1 100 later (and 120 before). */
    private DynamicObject entryBid() {
        DynamicObject bill = bid("2", "2");
        // B's 100 (3 minutes ago) is newer than its 120 (4 minutes ago), so 100 is B's latest M1
        // quote.
        quote(bill, seed.supA, 0, seed.mat1, 110, 5, "1.1.1.1");
        quote(bill, seed.supA, 1, seed.mat2, 220, 5, "1.1.1.1");
        quote(bill, seed.supB, 0, seed.mat1, 120, 4, "2.2.2.2");
        quote(bill, seed.supB, 0, seed.mat1, 100, 3, "2.2.2.2");
        return save(bill);
    }

    private void quote(DynamicObject bill, DynamicObject sup, int line, DynamicObject mat, int taxPrice, int minutes, String ip) {
        // The net price is the tax price divided by 1.13, rounded half up to 2 decimals; 110 gives
        // 97.35 and 100 gives 88.50.
        row(bill, "quoentry", "quotesupplier", sup, "materialrowid", rowId(bill, line), "quotematerial", mat,
                "quotetaxprice", taxPrice, "quoteprice", dec(taxPrice + "").divide(dec("1.13"), 2, BigDecimal.ROUND_HALF_UP),
                "quotedate", ago(minutes), "ipaddress", ip, "quotaxrate", 13);
    }

    /** Whole bill: A 2260 (2300 before), B 2034. */
    private DynamicObject wholeBid() {
        DynamicObject bill = bid("1", "1");
        // A's earlier 2300 has no IP address; only the later quotes carry one.
        row(bill, "quoentry", "quotesupplier", seed.supA, "quoteamount", 2300, "quotedate", ago(9));
        row(bill, "quoentry", "quotesupplier", seed.supA, "quoteamount", 2260, "quotedate", ago(5), "ipaddress", "1.1.1.1");
        row(bill, "quoentry", "quotesupplier", seed.supB, "quoteamount", 2034, "quotedate", ago(3), "ipaddress", "2.2.2.2");
        return save(bill);
    }

    static FormView open(DynamicObject bill) {
        return Seed.open("sou_bidtool", "bidbillid", bill.getPkValue());
    }

    static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
    }

    static DynamicObjectCollection subRows(FormView view, int line) {
        return rows(view, "entryentity").get(line).getDynamicObjectCollection("subentryentity");
    }

    static DynamicObject sub(FormView view, int line, int i) {
        return subRows(view, line).get(i);
    }

    static DynamicObject all(FormView view, int i) {
        return rows(view, "entryentity_all").get(i);
    }

    static EntryGrid grid(FormView view) {
        return view.getControl("entryentity");
    }

    @Test
    void theToolLoadsMaterialsQuoteStatsAndTheButtonsOfTheQuoteMode() {
        FormView view = open(entryBid());
        DynamicObject line = rows(view, "entryentity").get(0);
        // M1 shows B's latest 100 as the new quote price, and its two supplier sub-rows list B
        // first.
        assertDec("100", line.get("newquoprice"));
        assertDec("110", line.get("historylowprice"));
        assertEquals(2, subRows(view, 0).size());
        assertEquals("B", sub(view, 0, 0).getString("supplier.name"));
        // Per-line mode shows the lower-amount and lower-price buttons; whole-bill mode shows both
        // amount buttons but not lower price.
        assertTrue(view.isVisible("amountlower") && view.isVisible("pricelower"));
        assertFalse(view.isVisible("amounthighest") || view.isVisible("pricehighest"));

        FormView whole = open(wholeBid());
        // Whole-bill net amounts are the tax quotes divided by 1.13: B's 2034 gives 1800 and A's
        // 2260 gives 2000, with B first.
        assertDec("1800", all(whole, 0).get("allquoamount"));
        assertDec("2000", all(whole, 1).get("allquoamount"));
        assertTrue(whole.isVisible("amountlower") && whole.isVisible("amounthighest"));
        assertFalse(whole.isVisible("pricelower"));
    }

    @Test
    void theHistoryTabsFollowTheClickedMaterial() {
        // An older awarded bid (status E, 30 days back) gave M2 to A at 190, and a purchase order
        // for M2 from B at 230 was placed an hour ago; these supply the history tabs.
        DynamicObject old = bid("2", "2");
        old.set("bidstatus", "E");
        old.set("billdate", ago(60 * 24 * 30));
        set(old.getDynamicObjectCollection("materialentry").get(1), "winsupplier", seed.supA, "winprice", 190);
        save(old);
        DynamicObject order = obj("pur_order", "billno", "PO1", "billstatus", "C", "billdate", ago(60), "supplier", seed.supB);
        row(order, "billentry", "material", seed.mat2, "qty", 5, "taxprice", 230);
        save(order);
        FormView view = open(entryBid());
        Tab tab = view.getControl("tabap");

        // The bid history stays empty until a material row is clicked; clicking M2 shows the old
        // 190 award, and it remains after the selection is cleared and the compare scope is
        // changed.
        tab.select("bditab");
        assertEquals(0, rows(view, "entryentity_bid").size());
        grid(view).clickRow(1);
        assertEquals(1, rows(view, "entryentity_bid").size());
        assertDec("190", rows(view, "entryentity_bid").get(0).get("bidprice"));
        grid(view).select();
        view.setValue("comparescope", "2");
        assertEquals(1, rows(view, "entryentity_bid").size());

        tab.select("ordertab");
        grid(view).clickRow(1);
        grid(view).select();
        view.setValue("comparescope", "3");
        assertEquals("PO1", rows(view, "entryentity_order").get(0).getString("order"));
    }

    @Test
    void theSummaryTabCountsUnquotedLinesAndOpensThem() {
        DynamicObject bill = entryBid();
        FormView view = open(bill);
        ((Tab) view.getControl("tabap")).select("tabpageap_sum");
        DynamicObjectCollection sum = rows(view, "entryentity_sum");
        // Supplier A's summary totals 2200 (10 × 110 + 5 × 220) and joins the IP of each of its
        // quotes with commas; B has one unquoted line, M2.
        assertEquals("A", sum.get(0).getString("quosupplier.name"));
        assertDec("2200", sum.get(0).get("quotaxamount"));
        assertEquals("1.1.1.1,1.1.1.1", sum.get(0).getString("supip"));
        assertEquals(1, sum.get(1).getInt("unquote"));
        EntryGrid sumGrid = view.getControl("entryentity_sum");
        sumGrid.bindData();
        // Row 0 has no unquoted lines, so its unquote cell carries no link.
        assertTrue(sumGrid.getNoLinkKeys(0).contains("unquote"));

        // Following B's unquote link opens sou_unquoentry with the M2 line id as its only entry
        // id.
        sumGrid.clickHyperLink("unquote", 1);
        FormView dialog = view.getLastShownForm();
        assertEquals("sou_unquoentry", dialog.getEntityId());
        assertEquals(Collections.singletonList(Long.valueOf(rowId(bill, 1))), dialog.getFormShowParameter().getCustomParam("entryids"));
    }

    @Test
    void awardFieldsComputeTheirAmountsOrAreCleared() {
        FormView view = open(entryBid());
        // Awarding 4 of M1 to B at 100 gives 400 tax and 354 net, which is 4 × 88.50, the rounded
        // net price, not 400 / 1.13.
        view.getModel().setValue("bidqty", 4, 0, 0);
        assertDec("400", sub(view, 0, 0).get("bidtaxamount"));
        assertDec("354", sub(view, 0, 0).get("bidamount"));
        // Changing the result to B clears the awarded quantity.
        view.getModel().setValue("bidresult", "B", 0, 0);
        assertNull(sub(view, 0, 0).get("bidqty"));

        FormView whole = open(wholeBid());
        // A 40% rate on B's whole quote gives 813.6 (40% of 2034) and 720 net (40% of 1800);
        // changing the result to B clears the rate.
        whole.getModel().setValue("allbidrate", 40, 0);
        assertDec("813.6", all(whole, 0).get("allbidtaxamout"));
        assertDec("720", all(whole, 0).get("allbidamount"));
        whole.getModel().setValue("allquoresult", "B", 0);
        assertNull(all(whole, 0).get("allbidrate"));
    }

    @Test
    void theLowestOrHighestPriceOrAmountWins() {
        FormView view = open(entryBid());
        // Without selected lines, pricelower only reports an error.
        view.invokeOperation("pricelower");
        assertEquals("请选择所要定标的物料。", view.getMessages("error").get(0));

        grid(view).select(0, 1);
        view.invokeOperation("pricelower");
        // On each selected line, the cheapest supplier's sub-row (B at 100 on M1) gets result A
        // and the full quantity of 10; amounthighest then moves result A to the dearer sub-row.
        assertEquals("A", sub(view, 0, 0).getString("bidresult"));
        assertDec("10", sub(view, 0, 0).get("bidqty"));
        assertEquals("A", sub(view, 1, 0).getString("bidresult"));
        view.invokeOperation("amounthighest");
        assertEquals("B", sub(view, 0, 0).getString("bidresult"));
        assertEquals("A", sub(view, 0, 1).getString("bidresult"));

        FormView whole = open(wholeBid());
        // amountlower gives the cheaper whole quote, B's 2034 in row 0, result A at 100%, and
        // marks the other row B.
        whole.invokeOperation("amountlower");
        assertEquals("A", all(whole, 0).getString("allquoresult"));
        assertDec("100", all(whole, 0).get("allbidrate"));
        assertEquals("B", all(whole, 1).getString("allquoresult"));
    }

    private static void answer(FormView dialog, Object... rates) {
        // Builds a map from supplier pk string to rate and returns it as a JSON string under
        // supplierWindRateMap, then closes the dialog so the tool handles the returned data.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < rates.length; i += 2) {
            map.put(String.valueOf(((DynamicObject) rates[i]).getPkValue()), rates[i + 1]);
        }
        dialog.returnDataToParent(Collections.singletonMap("supplierWindRateMap", com.alibaba.fastjson.JSON.toJSONString(map)));
        dialog.close();
    }

    @Test
    void theBatchAwardDialogsRatesAreApplied() {
        FormView whole = open(wholeBid());
        // The batch dialog receives allbilladopt as its adopt type; answering A 60 and B 40 gives
        // A's row result A at a 60% rate.
        whole.invokeOperation("allbilladopt");
        FormView dialog = whole.getLastShownForm();
        assertEquals("allbilladopt", dialog.getFormShowParameter().getCustomParam("adoptsuppliertype"));
        answer(dialog, seed.supA, "60", seed.supB, "40");
        assertEquals("A", all(whole, 1).getString("allquoresult"));
        assertDec("60", all(whole, 1).get("allbidrate"));

        FormView view = open(entryBid());
        grid(view).select(0);
        view.invokeOperation("adoptmultsupplier");
        answer(view.getLastShownForm(), seed.supA, "30", seed.supB, "70");
        // On M1, with quantity 10, rates of 70 for B and 30 for A award 7 to B's sub-row and 3 to
        // A's.
        assertDec("7", sub(view, 0, 0).get("bidqty"));
        assertDec("3", sub(view, 0, 1).get("bidqty"));
    }

    @Test
    void goingToAwardChecksTheResultsThenCreatesOrReopensTheAward() {
        DynamicObject bill = entryBid();
        FormView view = open(bill);
        // tobid refuses while no winner is set; after awarding only M1, it asks for confirmation
        // naming M2, and Yes opens a new award with B at quantity 10.
        view.invokeOperation("tobid");
        assertEquals("请选择中标供应商。", view.getMessages("tip").get(0));
        grid(view).select(0);
        view.invokeOperation("pricelower");
        view.invokeOperation("tobid");
        assertTrue(view.getMessages("confirm").get(0).contains("M2"));
        view.answerConfirm(MessageBoxResult.Yes);
        DynamicObject saved = view.getLastShownForm().getModel().getDataEntity(true);
        DynamicObject awarded = saved.getDynamicObjectCollection("quoentry").get(0);
        assertEquals("B", awarded.getString("supplier.name"));
        assertDec("10", awarded.get("qty"));

        // A second tobid reopens the same award by its pk, and once that award's billstatus is C,
        // tobid stops with an error.
        view.invokeOperation("tobid");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(saved.getPkValue(), ((BillShowParameter) view.getLastShownForm().getFormShowParameter()).getPkId());
        Store.get().stored("sou_bidaward", saved.getPkValue()).set("billstatus", "C");
        view.invokeOperation("tobid");
        assertTrue(view.getMessages("error").get(0).endsWith("已审核。"));

        FormView whole = open(wholeBid());
        // Whole-bill rates must add up to 100%, so a single 60% award is refused.
        whole.getModel().setValue("allquoresult", "A", 0);
        whole.getModel().setValue("allbidrate", 60, 0);
        whole.invokeOperation("tobid");
        assertEquals("供应商中标比例合计应等于100%。", whole.getMessages("tip").get(0));
    }

    @Test
    void compareDetailOpensAndClosingReleasesTheAwardLock() {
        DynamicObject bill = entryBid();
        // The dowin lock is taken on the bill before the tool opens; closing the tool must leave
        // no locks in Store.
        MutexHelper.require("sou_bidbill", bill.getPkValue(), "dowin", true, new StringBuilder());
        FormView view = open(bill);
        view.invokeOperation("comparedetail");
        assertEquals(bill.getString("id"), view.getLastShownForm().getFormShowParameter().getCustomParam("billId"));
        view.close();
        assertTrue(Store.get().locks.isEmpty());
    }
}
