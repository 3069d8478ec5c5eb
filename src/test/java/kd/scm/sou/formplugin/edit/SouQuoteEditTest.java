package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
    private static final long DAY = 86400000L;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject table;

    @BeforeEach
    void seed() {
        Store.reset();
        cny = curr("CNY");
        usd = curr("USD");
        table = save(obj("bd_exratetable"));
        DynamicObject rate = obj("bd_exrate");
        rate.set("exratetable", table);
        rate.set("orgcurr", usd);
        rate.set("curr", cny);
        rate.set("excval", new BigDecimal("7"));
        save(rate);
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject curr(String number) {
        DynamicObject curr = obj("bd_currency");
        curr.set("number", number);
        curr.set("priceprecision", 2);
        curr.set("amtprecision", 2);
        return save(curr);
    }

    private static DynamicObject supplier(String name) {
        DynamicObject sup = obj("bd_supplier");
        sup.set("name", name);
        sup.set("bizpartner", save(obj("bd_bizpartner")));
        return save(sup);
    }

    private DynamicObject quote(String turns, String... prices) {
        DynamicObject quote = obj("sou_quote");
        quote.set("inquiryno", "XJ-1");
        quote.set("curr", cny);
        quote.set("exchtype", table);
        quote.set("taxtype", "1");
        quote.set("turns", turns);
        quote.set("billstatus", "A");
        quote.set("bizstatus", "B");
        for (int i = 0; i < prices.length; i++) {
            DynamicObject line = quote.getDynamicObjectCollection("materialentry").addNew();
            line.set("srcentryid", "L" + i);
            line.set("qty", new BigDecimal("10"));
            line.set("taxrate", new BigDecimal("13"));
            line.set("taxprice", new BigDecimal(prices[i]));
            line.set("quotecurr", cny);
            line.set("exrate", BigDecimal.ONE);
            line.set("entrystatus", "A");
        }
        return save(quote);
    }

    private static FormView open(DynamicObject quote) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_quote");
        param.setPkId(quote.getPkValue());
        return FormHost.open(param);
    }

    private static BigDecimal num(IDataModel model, String field, int row) {
        return (BigDecimal) model.getValue(field, row);
    }

    private static void assertNum(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    private static List<Object> ids(List<QFilter> filters, String entity) {
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void aQuoteOfAnUnopenedInquiryIsNotShown() {
        DynamicObject hidden = quote("1", "0");
        hidden.set("bizstatus", "A");
        hidden.set("opentype", "2");
        save(hidden);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("sou_quote");
        FormView listView = FormHost.open(list);
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_quote");
        param.setPkId(hidden.getPkValue());

        listView.showForm(param);

        assertFalse(listView.getLastShownForm().isOpened());
        assertEquals("询价单未开标，不能查看当前报价单。", listView.getMessages("tip").get(0));
        assertTrue(open(quote("1", "0")).isOpened());
    }

    @Test
    void changedPricesAndCurrenciesRecalculateTheLinesAndTheTotals() {
        FormView view = open(quote("1", "0", "0"));
        IDataModel model = view.getModel();

        model.setValue("taxprice", new BigDecimal("11.3"), 0);
        assertNum("10", num(model, "price", 0));
        assertNum("113", num(model, "taxamount", 0));
        assertNum("13", num(model, "tax", 0));

        model.setValue("taxprice", new BigDecimal("2"), 1);
        model.setValue("quotecurr", usd.getPkValue(), 1);
        assertNum("7", num(model, "exrate", 1));
        assertNum("140", model.getEntryRowEntity("materialentry", 1).getBigDecimal("localtaxamount"));
        assertNum("253", model.getValue("sumtaxamount"));
        assertNum("223.90", model.getValue("sumamount"));
        assertNum("29.10", model.getValue("sumtax"));
    }

    @Test
    void choosingTheSupplierTakesItsPartnerAndItsPricesOfTheRoundBefore() {
        DynamicObject inquiry = obj("sou_inquiry");
        inquiry.set("billno", "XJ-1");
        inquiry.set("turns", "2");
        inquiry.set("isautofillprice", true);
        save(inquiry);
        DynamicObject sup = supplier("S");
        DynamicObject last = quote("1", "11.3", "22.6");
        last.set("supplier", sup);
        save(last);
        FormView view = open(quote("2", "0", "5"));
        view.getModel().setValue("contacter", save(obj("bos_bizpartneruser")));

        view.getModel().setValue("supplier", sup.getPkValue());

        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals(sup.getDynamicObject("bizpartner").getPkValue(), bill.getDynamicObject("bizpartner").getPkValue());
        assertEquals("2", bill.getString("turns"));
        assertNull(bill.get("contacter"));
        assertNum("11.3", num(view.getModel(), "taxprice", 0));
        assertNum("113", num(view.getModel(), "taxamount", 0));
        assertNum("5", num(view.getModel(), "taxprice", 1));
    }

    @Test
    void batchFillCopiesTheFirstSelectedLineToTheOtherLinesOfThisRoundAfterConfirming() {
        DynamicObject quote = quote("2", "11.3", "5", "0", "0");
        quote.getDynamicObjectCollection("materialentry").get(2).set("newestturns", "1");
        FormView view = open(save(quote));
        ((EntryGrid) view.getControl("materialentry")).select(0, 1, 2, 3);

        view.invokeOperation("batchfill");
        assertEquals("第2行已有报价，将按参考行覆盖。", view.getMessages("confirm").get(0).split("\n")[0]);
        view.answerConfirm(MessageBoxResult.Yes);

        IDataModel model = view.getModel();
        assertNum("11.3", num(model, "taxprice", 1));
        assertNum("0", num(model, "taxprice", 2));
        assertNum("11.3", num(model, "taxprice", 3));
        assertNum("113", num(model, "taxamount", 3));
        assertNum("339", model.getValue("sumtaxamount"));

        ((EntryGrid) view.getControl("materialentry")).select(2, 3);
        view.invokeOperation("batchfill");
        assertEquals("参考行（第3行）未填写报价。", view.getMessages("tip").get(0));
    }

    @Test
    void theLookupsOfferTheSuppliersThatMayStillQuoteAndTheChosenSuppliersContacts() {
        DynamicObject open = supplier("Open");
        DynamicObject late = supplier("Late");
        DynamicObject refused = supplier("Refused");
        DynamicObject inquiry = obj("sou_inquiry");
        inquiry.set("billno", "XJ-1");
        inquiry.set("turns", "2");
        inquiry.set("supscope", "2");
        for (DynamicObject sup : new DynamicObject[]{open, late, refused}) {
            DynamicObject row = inquiry.getDynamicObjectCollection("entryentity").addNew();
            row.set("supplier", sup);
            row.set("entryturns", "2");
            row.set("deadline", new Date(System.currentTimeMillis() + (sup == late ? -DAY : DAY)));
            row.set("supentrystatus", sup == refused ? "C" : "");
        }
        save(inquiry);
        FormView view = open(quote("2", "0"));

        assertNull(view.openF7("contacter", -1));
        assertEquals("请选择供应商。", view.getMessages("error").get(0));
        assertEquals(Arrays.asList(open.getPkValue()), ids(view.openF7("supplier", -1).getListFilterParameter()
                .getQFilters(), "bd_supplier"));

        DynamicObject contact = obj("bos_bizpartneruser");
        contact.set("bizpartner", open.get("bizpartner"));
        save(contact);
        save(obj("bos_bizpartneruser"));
        view.getModel().setValue("supplier", open.getPkValue());
        assertEquals(Arrays.asList(contact.getPkValue()), ids(view.openF7("contacter", -1).getListFilterParameter()
                .getQFilters(), "bos_bizpartneruser"));
    }

    @Test
    void theUnauditButtonShowsOnAnAuditedQuoteFromTheSupplierSide() {
        DynamicObject quote = quote("1", "11.3");
        quote.set("origin", "2");
        save(quote);
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_quote");
        param.setPkId(quote.getPkValue());
        FormView view = FormHost.create(param);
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
        FormView view = open(save(quote));

        view.invokeOperation("costquote");
        FormView cost = view.getLastShownForm();
        assertEquals("pbd_costquotationtmp", cost.getEntityId());
        DynamicObject costBill = obj("pbd_costquobill");
        costBill.set("quobillid", quote.getPkValue());
        costBill.set("srcbillentryid", "L0");
        costBill.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal("11.3"));
        save(costBill);
        cost.close();

        assertNum("11.3", num(view.getModel(), "taxprice", 0));
        assertNum("113", num(view.getModel(), "taxamount", 0));
    }

    @Test
    void aLineWithLadderPricesTakesThePriceOfItsQuantity() {
        DynamicObject quote = quote("1", "0");
        quote.set("openladder", "1");
        DynamicObject line = quote.getDynamicObjectCollection("materialentry").get(0);
        for (String[] ladder : new String[][]{{"0", "12"}, {"20", "11.3"}}) {
            DynamicObject row = line.getDynamicObjectCollection("laddersubentry").addNew();
            row.set("ladderqtyfrom", new BigDecimal(ladder[0]));
            row.set("laddertaxprice", new BigDecimal(ladder[1]));
        }
        FormView view = open(save(quote));

        view.getModel().setValue("qty", new BigDecimal("30"), 0);

        assertNum("11.3", num(view.getModel(), "taxprice", 0));
        assertNum("339", num(view.getModel(), "taxamount", 0));
    }
}
