package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidToolPluginTest {
    private DynamicObject supA, supB, mat1, mat2, cur;

    @BeforeEach
    void seed() {
        Store.reset();
        supA = save(obj("bd_supplier", "name", "A"));
        supB = save(obj("bd_supplier", "name", "B"));
        mat1 = save(obj("bd_material", "name", "M1"));
        mat2 = save(obj("bd_material", "name", "M2"));
        cur = save(obj("bd_currency", "amtprecision", 2, "priceprecision", 2));
    }

    static DynamicObject obj(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal(kv[i + 1].toString()) : kv[i + 1]);
        }
        return o;
    }

    static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static Date minutesAgo(int m) {
        return new Date(System.currentTimeMillis() - m * 60000L);
    }

    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    /** M1 10 × 113 (100 net), M2 5 × 226 (200 net). */
    private DynamicObject bid(String quotemode, String trend) {
        DynamicObject bill = obj("sou_bidbill", "billno", "JJ1", "quotemode", quotemode, "taxtype", "1",
                "quotationtrend", trend, "curr", cur, "totalquote", true);
        row(bill, "materialentry", "material", mat1, "materialnametext", "M1", "qty", 10, "price", 100, "taxprice", 113);
        row(bill, "materialentry", "material", mat2, "materialnametext", "M2", "qty", 5, "price", 200, "taxprice", 226);
        return save(bill);
    }

    private String rowId(DynamicObject bill, int i) {
        return bill.getDynamicObjectCollection("materialentry").get(i).getString("id");
    }

    /** Per line: A quotes M1 110 and M2 220, B quotes M1 100 later (and 120 before). */
    private DynamicObject entryBid() {
        DynamicObject bill = bid("2", "2");
        quote(bill, supA, 0, mat1, 110, 5, "1.1.1.1");
        quote(bill, supA, 1, mat2, 220, 5, "1.1.1.1");
        quote(bill, supB, 0, mat1, 120, 4, "2.2.2.2");
        quote(bill, supB, 0, mat1, 100, 3, "2.2.2.2");
        return save(bill);
    }

    private void quote(DynamicObject bill, DynamicObject sup, int line, DynamicObject mat, int taxPrice, int ago, String ip) {
        row(bill, "quoentry", "quotesupplier", sup, "materialrowid", rowId(bill, line), "quotematerial", mat,
                "quotetaxprice", taxPrice, "quoteprice", dec(taxPrice + "").divide(dec("1.13"), 2, BigDecimal.ROUND_HALF_UP),
                "quotedate", minutesAgo(ago), "ipaddress", ip, "quotaxrate", 13);
    }

    /** Whole bill: A 2260 (2300 before), B 2034. */
    private DynamicObject wholeBid(String trend) {
        DynamicObject bill = bid("1", trend);
        row(bill, "quoentry", "quotesupplier", supA, "quoteamount", 2300, "quotedate", minutesAgo(9));
        row(bill, "quoentry", "quotesupplier", supA, "quoteamount", 2260, "quotedate", minutesAgo(5), "ipaddress", "1.1.1.1");
        row(bill, "quoentry", "quotesupplier", supB, "quoteamount", 2034, "quotedate", minutesAgo(3), "ipaddress", "2.2.2.2");
        return save(bill);
    }

    static FormView open(DynamicObject bill) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sou_bidtool");
        p.setCustomParam("bidbillid", bill.getPkValue());
        return FormHost.open(p);
    }

    static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
    }

    static DynamicObjectCollection subRows(FormView view, int line) {
        return rows(view, "entryentity").get(line).getDynamicObjectCollection("subentryentity");
    }

    static EntryGrid grid(FormView view) {
        return view.getControl("entryentity");
    }

    static void assertDec(String expected, Object actual) {
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void theToolLoadsMaterialsQuoteStatsAndTheButtonsOfTheQuoteMode() {
        FormView view = open(entryBid());
        DynamicObject line = rows(view, "entryentity").get(0);
        assertEquals(mat1.getPkValue(), line.getDynamicObject("material").getPkValue());
        assertDec("100", line.get("newquoprice"));
        assertDec("110", line.get("maxquoprice"));
        assertDec("110", line.get("historylowprice"));
        assertEquals(2, subRows(view, 0).size());
        assertEquals("B", subRows(view, 0).get(0).getString("supplier.name"));
        assertEquals(1, subRows(view, 1).size());
        assertTrue(view.isVisible("amountlower") && view.isVisible("pricelower"));
        assertFalse(view.isVisible("amounthighest") || view.isVisible("pricehighest"));

        FormView whole = open(wholeBid("1"));
        DynamicObjectCollection all = rows(whole, "entryentity_all");
        assertEquals(2, all.size());
        assertDec("2034", all.get(0).get("allquotaxamount"));
        assertDec("1800", all.get(0).get("allquoamount"));
        assertDec("2000", all.get(1).get("allquoamount"));
        assertTrue(whole.isVisible("amountlower") && whole.isVisible("amounthighest"));
        assertFalse(whole.isVisible("pricelower"));
    }

    @Test
    void theHistoryTabsFollowTheClickedMaterial() {
        DynamicObject old = bid("2", "2");
        old.set("bidstatus", "E");
        old.set("billdate", minutesAgo(60 * 24 * 30));
        set(old.getDynamicObjectCollection("materialentry").get(1), "winsupplier", supA, "winprice", 190);
        save(old);
        DynamicObject order = obj("pur_order", "billno", "PO1", "billstatus", "C", "billdate", minutesAgo(60), "supplier", supB);
        row(order, "billentry", "material", mat2, "qty", 5, "taxprice", 230);
        save(order);
        FormView view = open(entryBid());
        Tab tab = view.getControl("tabap");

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
        assertEquals("A", sum.get(0).getString("quosupplier.name"));
        assertEquals("1", sum.get(0).getString("allentryquote"));
        assertDec("2200", sum.get(0).get("quotaxamount"));
        assertEquals("1.1.1.1,1.1.1.1", sum.get(0).getString("supip"));
        assertEquals(1, sum.get(1).getInt("unquote"));
        EntryGrid sumGrid = view.getControl("entryentity_sum");
        sumGrid.bindData();
        assertTrue(sumGrid.getNoLinkKeys(0).contains("unquote"));

        sumGrid.clickHyperLink("unquote", 1);
        FormView dialog = view.getLastShownForm();
        assertEquals("sou_unquoentry", dialog.getEntityId());
        assertEquals(Collections.singleton(Long.valueOf(rowId(bill, 1))), dialog.getFormShowParameter().getCustomParam("entryids"));
    }

    @Test
    void awardFieldsComputeTheirAmountsOrAreCleared() {
        FormView view = open(entryBid());
        view.getModel().setValue("bidqty", 4, 0, 0);
        assertDec("400", subRows(view, 0).get(0).get("bidtaxamount"));
        assertDec("354", subRows(view, 0).get(0).get("bidamount"));
        view.getModel().setValue("bidresult", "B", 0, 0);
        assertNull(subRows(view, 0).get(0).get("bidqty"));
        assertNull(subRows(view, 0).get(0).get("bidamount"));

        FormView whole = open(wholeBid("1"));
        whole.getModel().setValue("allbidrate", 40, 0);
        assertDec("813.6", rows(whole, "entryentity_all").get(0).get("allbidtaxamout"));
        assertDec("720", rows(whole, "entryentity_all").get(0).get("allbidamount"));
        whole.getModel().setValue("allquoresult", "B", 0);
        assertNull(rows(whole, "entryentity_all").get(0).get("allbidrate"));
    }

    @Test
    void theLowestOrHighestPriceOrAmountWins() {
        FormView view = open(entryBid());
        view.invokeOperation("pricelower");
        assertEquals("请选择所要定标的物料。", view.getMessages("error").get(0));

        grid(view).select(0, 1);
        view.invokeOperation("pricelower");
        assertEquals("A", subRows(view, 0).get(0).getString("bidresult"));
        assertDec("10", subRows(view, 0).get(0).get("bidqty"));
        assertEquals("B", subRows(view, 0).get(1).getString("bidresult"));
        assertEquals("A", subRows(view, 1).get(0).getString("bidresult"));
        view.invokeOperation("amounthighest");
        assertEquals("B", subRows(view, 0).get(0).getString("bidresult"));
        assertEquals("A", subRows(view, 0).get(1).getString("bidresult"));

        FormView whole = open(wholeBid("1"));
        whole.invokeOperation("amountlower");
        assertEquals("A", rows(whole, "entryentity_all").get(0).getString("allquoresult"));
        assertDec("100", rows(whole, "entryentity_all").get(0).get("allbidrate"));
        assertEquals("B", rows(whole, "entryentity_all").get(1).getString("allquoresult"));
    }

    private static void answer(FormView dialog, Object... rates) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < rates.length; i += 2) {
            map.put(String.valueOf(((DynamicObject) rates[i]).getPkValue()), rates[i + 1]);
        }
        dialog.returnDataToParent(Collections.singletonMap("supplierWindRateMap", com.alibaba.fastjson.JSON.toJSONString(map)));
        dialog.close();
    }

    @Test
    void theBatchAwardDialogsRatesAreApplied() {
        FormView whole = open(wholeBid("1"));
        whole.invokeOperation("allbilladopt");
        FormView dialog = whole.getLastShownForm();
        assertEquals("sou_batchbid", dialog.getEntityId());
        assertEquals("allbilladopt", dialog.getFormShowParameter().getCustomParam("adoptsuppliertype"));
        answer(dialog, supA, "60", supB, "40");
        assertEquals("A", rows(whole, "entryentity_all").get(1).getString("allquoresult"));
        assertDec("60", rows(whole, "entryentity_all").get(1).get("allbidrate"));

        FormView view = open(entryBid());
        grid(view).select(0);
        view.invokeOperation("adoptmultsupplier");
        answer(view.getLastShownForm(), supA, "30", supB, "70");
        assertDec("7", subRows(view, 0).get(0).get("bidqty"));
        assertDec("3", subRows(view, 0).get(1).get("bidqty"));
    }

    @Test
    void goingToAwardChecksTheResultsThenCreatesOrReopensTheAward() {
        DynamicObject bill = entryBid();
        FormView view = open(bill);
        view.invokeOperation("tobid");
        assertEquals("请选择中标供应商。", view.getMessages("tip").get(0));
        grid(view).select(0);
        view.invokeOperation("pricelower");
        view.invokeOperation("tobid");
        assertTrue(view.getMessages("confirm").get(0).contains("M2"));
        view.answerConfirm(MessageBoxResult.Yes);
        FormView award = view.getLastShownForm();
        assertEquals("sou_bidaward", award.getEntityId());
        DynamicObject saved = award.getModel().getDataEntity(true);
        assertEquals(supB.getPkValue(), saved.getDynamicObjectCollection("quoentry").get(0).getDynamicObject("supplier").getPkValue());
        assertDec("10", saved.getDynamicObjectCollection("quoentry").get(0).get("qty"));

        view.invokeOperation("tobid");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(saved.getPkValue(), ((BillShowParameter) view.getLastShownForm().getFormShowParameter()).getPkId());
        Store.get().stored("sou_bidaward", saved.getPkValue()).set("billstatus", "C");
        view.invokeOperation("tobid");
        assertTrue(view.getMessages("error").get(0).endsWith("已审核。"));

        FormView whole = open(wholeBid("1"));
        whole.getModel().setValue("allquoresult", "A", 0);
        whole.getModel().setValue("allbidrate", 60, 0);
        whole.invokeOperation("tobid");
        assertEquals("供应商中标比例合计应等于100%。", whole.getMessages("tip").get(0));
    }

    @Test
    void compareDetailOpensAndClosingReleasesTheAwardLock() {
        DynamicObject bill = entryBid();
        MutexHelper.require("sou_bidbill", bill.getPkValue(), "dowin", true, new StringBuilder());
        FormView view = open(bill);
        view.invokeOperation("comparedetail");
        assertEquals("sou_bidbill_comparedetail", view.getLastShownForm().getEntityId());
        assertEquals(bill.getString("id"), view.getLastShownForm().getFormShowParameter().getCustomParam("billId"));
        view.close();
        assertTrue(Store.get().locks.isEmpty());
    }
}
