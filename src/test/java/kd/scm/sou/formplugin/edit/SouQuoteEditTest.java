/*
 * Tests the quote edit form against seeded data. seed() saves two currencies, an exchange rate
 * table, and a rate of 7 from usd to cny. quote() saves a sou_quote on inquiry XJ-1 in cny with
 * tax type 1 and one line per given price, each with quantity 10, tax rate 13 and source entry ids
 * L0, L1 and so on; param() opens it by key. The tests cover viewing from the list, recalculation,
 * supplier choice, batch fill, lookup filters, the unaudit button, cost quotation and ladder
 * prices.
 */
package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouQuoteEditTest {
    /**
     * Reassigned by seed() before every test, after Store.reset.
     */
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject table;

    @BeforeEach
    void seed() {
        Store.reset();
        cny = curr();
        usd = curr();
        table = save(obj("bd_exratetable"));
        save(put(obj("bd_exrate"), "exratetable", table, "orgcurr", usd, "curr", cny, "excval", new BigDecimal("7")));
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Reads values as name then value pairs, so it expects an even count with a String at every
     * even index.
     */
    private static DynamicObject put(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Both precisions are 2, so line amounts round to two places, as the 223.90 and 29.10 totals
     * depend on.
     */
    private static DynamicObject curr() {
        return save(put(obj("bd_currency"), "priceprecision", 2, "amtprecision", 2));
    }

    /**
     * Every supplier gets its own business partner, which the partner copy and the contact filter
     * rely on.
     */
    private static DynamicObject supplier() {
        return save(put(obj("bd_supplier"), "bizpartner", save(obj("bd_bizpartner"))));
    }

    private DynamicObject quote(String turns, String... prices) {
        DynamicObject quote = put(obj("sou_quote"), "inquiryno", "XJ-1", "curr", cny, "exchtype", table, "taxtype", "1",
                "turns", turns, "billstatus", "A", "bizstatus", "B");
        for (int i = 0; i < prices.length; i++) {
            put(quote.getDynamicObjectCollection("materialentry").addNew(), "srcentryid", "L" + i, "qty", BigDecimal.TEN,
                    "taxrate", new BigDecimal("13"), "taxprice", new BigDecimal(prices[i]), "quotecurr", cny,
                    "exrate", BigDecimal.ONE, "entrystatus", "A");
        }
        return save(quote);
    }

    private static BillShowParameter param(DynamicObject quote) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_quote");
        param.setPkId(quote.getPkValue());
        return param;
    }

    /**
     * Compares with compareTo so scale is ignored: "113" matches 113.00.
     */
    private static void assertNum(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    /**
     * Opens the F7 on the header (-1) and runs its filters, returning ids in query order.
     */
    private static List<Object> offered(FormView view, String field, String entity) {
        List<QFilter> filters = view.openF7(field, -1).getListFilterParameter().getQFilters();
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream().map(r -> r.get("id"))
                .collect(Collectors.toList());
    }

    @Test
    void aQuoteOfAnUnopenedInquiryIsNotShown() {
        // bizstatus A together with opentype 2 makes the quote one that may not be viewed; it is
        // saved again at showForm so the changed fields are stored.
        DynamicObject hidden = put(quote("1", "0"), "bizstatus", "A", "opentype", "2");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("sou_quote");
        FormView listView = FormHost.open(list);

        listView.showForm(param(save(hidden)));

        // The form is not opened, and the list shows a tip instead.
        assertFalse(listView.getLastShownForm().isOpened());
        assertEquals("询价单未开标，不能查看当前报价单。", listView.getMessages("tip").get(0));
    }

    @Test
    void changedPricesAndCurrenciesRecalculateTheLinesAndTheTotals() {
        IDataModel model = FormHost.open(param(quote("1", "0", "0"))).getModel();

        // At tax rate 13, a tax price of 11.3 gives a price of 11.3 / 1.13 = 10 and a tax amount
        // of 11.3 × 10 = 113.
        model.setValue("taxprice", new BigDecimal("11.3"), 0);
        assertNum("10", model.getValue("price", 0));
        assertNum("113", model.getValue("taxamount", 0));
        model.setValue("taxprice", new BigDecimal("2"), 1);
        // Row 1 at tax price 2 has a tax amount of 20 and an amount of 17.70 in usd, which become
        // 140 and 123.90 at rate 7. The totals are therefore 113 + 140 = 253, 100 + 123.90 =
        // 223.90, and 13 + 16.10 = 29.10.
        model.setValue("quotecurr", usd.getPkValue(), 1);

        assertNum("253", model.getValue("sumtaxamount"));
        assertNum("223.90", model.getValue("sumamount"));
        assertNum("29.10", model.getValue("sumtax"));
    }

    @Test
    void choosingTheSupplierTakesItsPartnerAndItsPricesOfTheRoundBefore() {
        // Inquiry XJ-1 is in round 2 with autofill on; sup's round-1 quote priced its lines at
        // 11.3 and 22.6.
        save(put(obj("sou_inquiry"), "billno", "XJ-1", "turns", "2", "isautofillprice", true));
        DynamicObject sup = supplier();
        save(put(quote("1", "11.3", "22.6"), "supplier", sup));
        IDataModel model = FormHost.open(param(quote("2", "0", "5"))).getModel();
        model.setValue("contacter", save(obj("bos_bizpartneruser")));

        // Choosing the supplier copies its business partner and clears the contact. Row 0, priced
        // 0, takes 11.3 from the round before, giving 113. Row 1, already at 5, keeps its price.
        model.setValue("supplier", sup.getPkValue());

        assertEquals(sup.get("bizpartner_id"), model.getDataEntity().get("bizpartner_id"));
        assertNull(model.getValue("contacter"));
        assertNum("11.3", model.getValue("taxprice", 0));
        assertNum("113", model.getValue("taxamount", 0));
        assertNum("5", model.getValue("taxprice", 1));
    }

    @Test
    void batchFillCopiesTheFirstSelectedLineToTheOtherLinesOfThisRoundAfterConfirming() {
        DynamicObject quote = quote("2", "11.3", "5", "0", "0");
        // Row 2 belongs to round 1 while the quote is in round 2, so batch fill leaves it at 0.
        quote.getDynamicObjectCollection("materialentry").get(2).set("newestturns", "1");
        FormView view = FormHost.open(param(save(quote)));
        ((EntryGrid) view.getControl("materialentry")).select(0, 1, 2, 3);

        // Rows 0 to 3 are selected, so row 0 (11.3) is the reference line. Row 1 already has a
        // price, so a confirmation naming it comes first, and Cancel keeps its 5.
        view.invokeOperation("batchfill");
        assertTrue(view.getMessages("confirm").get(0).startsWith("第2行已有报价，将按参考行覆盖。"));
        view.answerConfirm(MessageBoxResult.Cancel);
        assertNum("5", view.getModel().getValue("taxprice", 1));
        view.invokeOperation("batchfill");
        view.answerConfirm(MessageBoxResult.Yes);

        // After Yes, rows 1 and 3 take 11.3 and row 2 stays 0, so the sum is 113 + 113 + 0 + 113 =
        // 339.
        IDataModel model = view.getModel();
        assertNum("11.3", model.getValue("taxprice", 1));
        assertNum("0", model.getValue("taxprice", 2));
        assertNum("113", model.getValue("taxamount", 3));
        assertNum("339", model.getValue("sumtaxamount"));
        ((EntryGrid) view.getControl("materialentry")).select(2, 3);
        // With rows 2 and 3 selected, row 2 becomes the reference; its price is 0, so the fill is
        // refused with a tip.
        view.invokeOperation("batchfill");
        assertEquals("参考行（第3行）未填写报价。", view.getMessages("tip").get(0));
    }

    @Test
    void theLookupsOfferTheSuppliersThatMayStillQuoteAndTheChosenSuppliersContacts() {
        // All three suppliers are on the inquiry in round 2. open has a deadline a day ahead, late
        // a deadline a day past, and refused has status C, so only open may still quote.
        DynamicObject open = supplier();
        DynamicObject late = supplier();
        DynamicObject refused = supplier();
        DynamicObject inquiry = put(obj("sou_inquiry"), "billno", "XJ-1", "turns", "2");
        for (DynamicObject sup : new DynamicObject[]{open, late, refused}) {
            put(inquiry.getDynamicObjectCollection("entryentity").addNew(), "supplier", sup, "entryturns", "2",
                    "deadline", new Date(System.currentTimeMillis() + (sup == late ? -1 : 1) * 86400000L),
                    "supentrystatus", sup == refused ? "C" : "");
        }
        save(inquiry);
        FormView view = FormHost.open(param(quote("2", "0")));

        // The contact F7 is refused with an error until a supplier is set.
        assertNull(view.openF7("contacter", -1));
        assertEquals("请选择供应商。", view.getMessages("error").get(0));
        assertEquals(Arrays.asList(open.getPkValue()), offered(view, "supplier", "bd_supplier"));
        // Only contacts of the chosen supplier's business partner are offered; the user saved
        // without a partner is left out.
        DynamicObject contact = save(put(obj("bos_bizpartneruser"), "bizpartner", open.get("bizpartner")));
        save(obj("bos_bizpartneruser"));
        view.getModel().setValue("supplier", open.getPkValue());
        assertEquals(Arrays.asList(contact.getPkValue()), offered(view, "contacter", "bos_bizpartneruser"));
        // Once open's entry is also marked C, no supplier is offered any more.
        inquiry.getDynamicObjectCollection("entryentity").get(0).set("supentrystatus", "C");
        save(inquiry);
        assertTrue(offered(view, "supplier", "bd_supplier").isEmpty());
    }

    @Test
    void theUnauditButtonShowsOnAnAuditedQuoteFromTheSupplierSide() {
        // The quote has origin 2, and quoteunaudit is hidden before opening, so the check shows
        // whether the plugin turns it on. It stays hidden until audit sets billstatus to C.
        DynamicObject quote = put(quote("1", "11.3"), "origin", "2");
        FormView view = FormHost.create(param(save(quote)));
        view.setVisible(false, "quoteunaudit");
        view.open();
        assertFalse(view.isVisible("quoteunaudit"));

        view.invokeOperation("audit");

        assertEquals("C", BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "sou_quote").getString("billstatus"));
        assertTrue(view.isVisible("quoteunaudit"));
    }

    @Test
    void aLineWithACostModelIsPricedFromItsCostQuotation() {
        DynamicObject quote = quote("1", "0");
        quote.getDynamicObjectCollection("materialentry").get(0).set("costmodel", save(obj("pbd_billcostmodel")));
        FormView view = FormHost.open(param(save(quote)));

        view.invokeOperation("costquote");
        FormView cost = view.getLastShownForm();
        assertEquals("pbd_costquotationtmp", cost.getEntityId());
        // The cost bill is found by quote id and source entry L0; closing the cost form makes the
        // line take 11.3, so quantity 10 gives 113.
        DynamicObject costBill = put(obj("pbd_costquobill"), "quobillid", quote.getPkValue(), "srcbillentryid", "L0");
        costBill.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal("11.3"));
        save(costBill);
        cost.close();

        assertNum("113", view.getModel().getValue("taxamount", 0));
    }

    @Test
    void aLineWithLadderPricesTakesThePriceOfItsQuantity() {
        // openladder 1 turns ladders on. The ladders start at 0 for 12 and at 20 for 11.3, so
        // quantity 30 falls in the second: 11.3 × 30 = 339.
        DynamicObject quote = put(quote("1", "0"), "openladder", "1");
        for (String[] ladder : new String[][]{{"0", "12"}, {"20", "11.3"}}) {
            put(quote.getDynamicObjectCollection("materialentry").get(0).getDynamicObjectCollection("laddersubentry")
                    .addNew(), "ladderqtyfrom", new BigDecimal(ladder[0]), "laddertaxprice", new BigDecimal(ladder[1]));
        }
        IDataModel model = FormHost.open(param(save(quote))).getModel();

        model.setValue("qty", new BigDecimal("30"), 0);

        assertNum("11.3", model.getValue("taxprice", 0));
        assertNum("339", model.getValue("taxamount", 0));
    }
}
