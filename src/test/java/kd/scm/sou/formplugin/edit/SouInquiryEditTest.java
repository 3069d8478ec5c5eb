package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.days;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.offered;
import static kd.scm.sou.formplugin.Seed.reload;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class SouInquiryEditTest {
    private DynamicObject org;

    @BeforeEach
    void seed() {
        Store.reset();
        DynamicObject cny = saved("bd_currency", "priceprecision", 2);
        org = saved("bos_org", "fispurchase", true, "basecurrency", cny.getLong("id"),
                "exratetable", saved("bd_exratetable").getLong("id"));
        RequestContext.get().setOrgId(org.getLong("id"));
    }

    private DynamicObject supplier(String name) {
        return saved("bd_supplier", "name", name, "bizpartner", saved("bd_bizpartner"));
    }

    private static void supplierRow(DynamicObject bill, DynamicObject supplier, String turns, Date deadline) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("supplier", supplier);
        row.set("entryturns", turns);
        row.set("deadline", deadline);
    }

    private static FormView open(DynamicObject stored) {
        return bill("sou_inquiry", stored.getPkValue());
    }

    @Test
    void theF7ListsOfferNewPartnersPurchaseOrgsAndTheGroupStandards() {
        DynamicObject listed = supplier("A");
        DynamicObject other = supplier("B");
        DynamicObject standard = saved("bd_suppliergroupstandard");
        saved("bd_materialgroupstandard", "app", "sou");
        saved("bos_org");
        FormView view = bill("sou_inquiry", null);
        view.getModel().setValue("supplier", listed.getLong("id"), view.getModel().createNewEntryRow("entryentity"));

        ListShowParameter suppliers = view.openF7("supplier", 0);
        assertEquals(Collections.singleton(other.getLong("id")), offered(suppliers));
        assertEquals((Object) standard.getLong("id"), suppliers.getCustomParam("groupStandard"));
        assertEquals(Collections.singleton(org.getLong("id")), offered(view.openF7("org", -1)));
        assertNotNull(view.openF7("material", -1).getCustomParam("groupStandard"));
    }

    @Test
    void aNewInquiryTakesTheOrgCurrencyRateTableRateDateAndTheUsersOperator() {
        DynamicObject operator = saved("bd_operator", "operator", RequestContext.get().getCurrUserId(),
                "operatorgrpid", 7L);

        IDataModel model = bill("sou_inquiry", null).getModel();

        assertEquals(org.getLong("basecurrency"), ((DynamicObject) model.getValue("loccurr")).getLong("id"));
        assertEquals(org.getLong("exratetable"), ((DynamicObject) model.getValue("exchtype")).getLong("id"));
        assertNotNull(model.getValue("ratedate"));
        assertEquals(operator.getLong("id"), ((DynamicObject) model.getValue("operator")).getLong("id"));
        assertEquals((Object) 7L, model.getValue("operatorgroup"));
    }

    @Test
    void openingSortsSupplierRowsByRoundRecomputesTheirStatusAndSetsTheForm() {
        DynamicObject bill = inquiry("C", "A", "supscope", "2", "enddate", days(2));
        supplierRow(bill, supplier("second"), "2", days(1));
        supplierRow(bill, supplier("blank"), "", null);
        supplierRow(bill, supplier("first"), "1", days(-1));
        bill.getDynamicObjectCollection("materialentry").addNew().set("prbillid", "88");
        save(bill);

        FormView view = open(bill);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("first", "second", "blank"),
                rows.stream().map(r -> r.getString("supplier.name")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("F", "A", "A"),
                rows.stream().map(r -> r.getString("supplierbizstatus")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("1", "2"), taxTypes(view));
        assertFalse(view.isEnable("org") || view.isEnable("taxtype") || view.isEnable("unit"));
        assertTrue(view.isVisible("replenishsupplier"));

        saved("pbd_apiconfig", "number", "EAS", "enable", true);
        bill.set("supscope", "1");
        save(bill);
        view = open(bill);
        assertEquals(Arrays.asList("1", "2", "3"), taxTypes(view));
        assertFalse(view.isVisible("replenishsupplier"));
    }

    private static List<String> taxTypes(FormView view) {
        ComboEdit taxtype = view.getControl("taxtype");
        return taxtype.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void aCopyDropsSuppliersLogsStatisticsAndSourceLinks() {
        DynamicObject bill = inquiry("C", "D", "quotenum", 3, "audit", "ok", "pushnotice", 2);
        supplierRow(bill, supplier("A"), "1", null);
        bill.getDynamicObjectCollection("entrylog").addNew().set("turns_log", "1");
        bill.getDynamicObjectCollection("materialentry").addNew().set("srcbillid", "9");
        save(bill);

        kd.bos.bill.BillShowParameter param = new kd.bos.bill.BillShowParameter();
        param.setFormId("sou_inquiry");
        param.setPkId(bill.getPkValue());
        param.setCustomParam("iscopy", true);
        IDataModel model = kd.bos.host.FormHost.open(param).getModel();

        assertEquals(0, model.getEntryRowCount("entryentity") + model.getEntryRowCount("entrylog"));
        assertNull(model.getValue("quotenum"));
        assertNull(model.getValue("audit"));
        assertEquals(0, model.getValue("pushnotice"));
        assertNull(model.getEntryRowEntity("materialentry", 0).get("srcbillid"));

        FormView view = open(bill);
        view.invokeOperation("copy");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void savingStampsTheCreatorOnceAndAuditRecomputesSupplierStatus() {
        FormView view = bill("sou_inquiry", null);
        view.invokeOperation("save");
        DynamicObject saved = reload(view.getModel().getDataEntity());
        assertEquals(RequestContext.get().getCurrUserId(), saved.getLong("creator_id"));
        Date created = saved.getDate("createtime");
        assertNotNull(created);

        view.getModel().setValue("supplier", supplier("A").getLong("id"), view.getModel().createNewEntryRow("entryentity"));
        view.getModel().setValue("deadline", days(-1), 0);
        view.invokeOperation("save");
        assertEquals(created, reload(saved).getDate("createtime"));
        view.invokeOperation("audit");
        assertEquals("F", view.getModel().getValue("supplierbizstatus", 0));
    }

    @Test
    void openingBidsRefreshesTheBillFromTheStore() {
        DynamicObject bill = save(inquiry("C", "A"));
        FormView view = open(bill);
        bill.set("bizstatus", "B");
        save(bill);

        view.clickItem("tbmain", "openbid", "openbid");

        assertEquals("B", view.getModel().getValue("bizstatus"));
    }

    private static FormShowParameter shown(FormView view) {
        return view.getLastShownForm() == null ? null : view.getLastShownForm().getFormShowParameter();
    }

    @Test
    void aBuyerQuotesOnlyWhileTheQuoteServiceAllowsIt() {
        DynamicObject bill = save(inquiry("C", "A", "enddate", days(1)));
        FormView view = open(bill);
        view.invokeOperation("quote");
        Map<String, Object> op = Store.get().operations.get(Store.get().operations.size() - 1);
        assertEquals("quote", op.get("key"));
        assertEquals("sou", ((Map<?, ?>) op.get("option")).get("quote_source"));

        bill.set("enddate", days(-1));
        save(bill);
        int ops = Store.get().operations.size();
        assertFalse(open(bill).invokeOperation("quote").isSuccess());
        assertEquals(ops, Store.get().operations.size());
    }

    @Test
    void replenishingSuppliersOpensTheDialogWithTheCurrentRoundAndReloadsOnClose() {
        DynamicObject current = supplier("A");
        DynamicObject bill = inquiry("C", "B", "org", org);
        supplierRow(bill, current, "1", null);
        supplierRow(bill, supplier("old"), "0", null);
        save(bill);
        FormView view = open(bill);
        view.invokeOperation("replenishsupplier");
        assertNull(view.getLastShownForm());
        assertEquals(1, view.getMessages("error").size());

        bill.set("bizstatus", "A");
        save(bill);
        view = open(bill);
        view.invokeOperation("replenishsupplier");
        FormShowParameter dialog = shown(view);
        assertEquals("sou_inquirysupplier", dialog.getFormId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertEquals(Collections.singletonList(current.getLong("id")), dialog.getCustomParam("supplierIds"));
        assertEquals(Collections.singletonList(current.getLong("bizpartner_id")), dialog.getCustomParam("bizpartnerIds"));
        assertEquals(org.getLong("id"), (long) dialog.getCustomParam("org"));
        assertEquals(bill.getPkValue(), dialog.getCustomParam("billid"));

        bill.set("inquirytitle", "changed");
        save(bill);
        view.getLastShownForm().close();
        assertEquals("changed", view.getModel().getValue("inquirytitle"));
    }

    @Test
    void theEndDateMayChangeOnlyWhileQuotingAndNotDuringAnAutomaticOpening() {
        DynamicObject bill = save(inquiry("C", "A", "enddate", days(1), "opentype", "1", "supquonum", 1));
        FormView view = open(bill);
        view.invokeOperation("alertdate");
        FormShowParameter dialog = shown(view);
        assertEquals("sou_alertdate", dialog.getFormId());
        assertEquals(bill.getPkValue(), dialog.getCustomParam("billid"));
        assertEquals(bill.getDate("enddate"), dialog.getCustomParam("enddate"));

        for (Object[] refused : new Object[][]{{"B", days(1)}, {"D", days(1)}, {"A", days(-1)}}) {
            bill.set("bizstatus", refused[0]);
            bill.set("enddate", refused[1]);
            save(bill);
            view = open(bill);
            view.invokeOperation("alertdate");
            assertNull(view.getLastShownForm());
            assertEquals(1, view.getMessages("message").size());
        }
    }

    private static DynamicObject compareBill(String billstatus) {
        return saved("sou_compare", "inquiryno", "XJ-1", "billstatus", billstatus);
    }

    @Test
    void comparingOpensTheToolForAnOpenedAuditedInquiryPastItsEnd() {
        DynamicObject bill = save(inquiry("C", "B", "enddate", days(-1), "opentype", "1"));
        saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "C", "origin", "1");
        FormView view = open(bill);
        view.invokeOperation("compare");
        FormShowParameter tool = shown(view);
        assertEquals("sou_comparetool", tool.getFormId());
        assertEquals(bill.getPkValue(), tool.getCustomParam("inquiryBillId"));
        assertEquals("XJ-1", tool.getCustomParam("inquiryno"));

        compareBill("A");
        view = open(bill);
        view.invokeOperation("compare");
        assertNull(view.getLastShownForm());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("sou_comparetool", shown(view).getFormId());
    }

    @Test
    void comparingIsRefusedBeforeAuditOpeningQuotesOrTheEnd() {
        Object[][] cases = {{"A", "B", days(-1), "2"}, {"C", "A", days(-1), "2"}, {"C", "E", days(-1), "2"},
                {"C", "C", days(-1), "2"}, {"C", "B", days(-1), "1"}, {"C", "B", days(1), "2"}};
        for (Object[] c : cases) {
            Store.reset();
            FormView view = open(save(inquiry((String) c[0], (String) c[1], "enddate", c[2], "opentype", c[3])));
            view.invokeOperation("compare");
            assertNull(view.getLastShownForm());
            assertEquals(1, view.getMessages("error").size());
        }
    }

    @Test
    void theCompareResultOpensTheLastAuditedCompareBill() {
        DynamicObject bill = save(inquiry("C", "C"));
        FormView view = open(bill);
        view.invokeOperation("compareresult");
        assertNull(view.getLastShownForm());
        assertEquals(1, view.getMessages("message").size());

        compareBill("C");
        DynamicObject last = compareBill("C");
        compareBill("A");
        view.invokeOperation("compareresult");
        assertEquals("sou_compare", shown(view).getFormId());
        assertEquals(last.getPkValue(), ((BillShowParameter) shown(view)).getPkId());
    }

    @Test
    void aNewRoundOpensTheRoundDialogForAnOpenedInquiry() {
        DynamicObject bill = inquiry("C", "B", "inquirytitle", "bolts", "enddate", days(-1));
        bill.getDynamicObjectCollection("materialentry").addNew();
        save(bill);
        FormView view = open(bill);
        view.invokeOperation("turns");
        FormShowParameter dialog = shown(view);
        assertEquals("sou_inquiryturns", dialog.getFormId());
        assertEquals("2", dialog.getCustomParam("turns"));
        assertEquals(bill.getPkValue(), dialog.getCustomParam("billid"));
        assertEquals("bolts", dialog.getCustomParam("inquirytitle"));
        assertNull(dialog.getCustomParam("success"));

        bill.set("bizstatus", "A");
        save(bill);
        view = open(bill);
        view.invokeOperation("turns");
        assertNull(view.getLastShownForm());
        assertEquals(1, view.getMessages("tip").size());
    }

    @Test
    void terminatingOpensTheDialogUnlessExecutedEndedOrOrdered() {
        DynamicObject bill = save(inquiry("C", "B"));
        FormView view = open(bill);
        view.invokeOperation("terminate");
        FormShowParameter dialog = shown(view);
        assertEquals("sou_inquiryend", dialog.getFormId());
        assertEquals(bill.getPkValue(), dialog.getCustomParam("inquiryBillId"));

        DynamicObject compare = compareBill("C");
        DynamicObject order = obj("pm_purorderbill");
        order.getDynamicObjectCollection("billentry").addNew().set("srcbillid", compare.getLong("id"));
        save(order);
        for (String status : new String[]{"D", "E", "B"}) {
            bill.set("bizstatus", status);
            save(bill);
            view = open(bill);
            view.invokeOperation("terminate");
            assertNull(view.getLastShownForm());
            assertEquals(1, view.getMessages("message").size());
        }
    }

    @Test
    void trackingDownShowsTheViewableDownstreamBillsOfAnAuditedOpenedInquiry() {
        DynamicObject bill = save(inquiry("A", "B", "opentype", "2"));
        FormView view = open(bill);
        view.invokeOperation("mytrackdown");
        assertEquals(1, view.getMessages("tip").size());

        bill.set("billstatus", "C");
        save(bill);
        view = open(bill);
        view.invokeOperation("mytrackdown");
        assertEquals(1, view.getMessages("tip").size());

        DynamicObject quote = saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "A", "origin", "2");
        saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "A", "origin", "1");
        DynamicObject compare = compareBill("A");
        view.invokeOperation("mytrackdown");
        Map<?, ?> param = (Map<?, ?>) shown(view).getCustomParam("param");
        assertEquals("sou_lookuptracker", shown(view).getFormId());
        assertEquals(new HashSet<>(Arrays.asList("sou_quote", "sou_compare")), param.keySet());
        assertEquals(Collections.singleton(quote.getLong("id")), param.get("sou_quote"));
        assertEquals(Collections.singleton(compare.getLong("id")), param.get("sou_compare"));

        bill.set("bizstatus", "A");
        save(bill);
        view = open(bill);
        view.invokeOperation("mytrackdown");
        assertNull(view.getLastShownForm());
    }

    @Test
    void headerChangesFillContactsClearSuppliersSetTheRateDateAndTheAdoptRules() {
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        model.setValue("supcontacter", saved("bd_suppliercontact", "phone", "123", "email", "a@b").getLong("id"));
        assertEquals("123", model.getValue("supphone"));
        assertEquals("a@b", model.getValue("supemail"));

        model.createNewEntryRow("entryentity");
        model.setValue("supscope", "1");
        assertEquals(0, model.getEntryRowCount("entryentity"));

        model.setValue("person", saved("bd_operator", "operatorgrpid", 5L).getLong("id"));
        assertEquals((Object) 5L, model.getValue("operatorgroup"));
        model.setValue("ratedate", null);
        model.setValue("curr", saved("bd_currency").getLong("id"));
        assertNotNull(model.getValue("ratedate"));

        model.setValue("totalinquiry", true);
        model.setValue("adoptrule", "3");
        model.setValue("totalinquiry", false);
        assertEquals("1", model.getValue("adoptrule"));
        ComboEdit adoptrule = view.getControl("adoptrule");
        assertEquals(Arrays.asList("1", "2"),
                adoptrule.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }

    @Test
    void anImportFillsMissingUnitsAndTheRateOfTheRateDate() {
        DynamicObject usd = saved("bd_currency");
        long table = org.getLong("exratetable");
        org.set("company", org.getLong("id"));
        save(org);
        saved("bd_exrate", "exratetable", table, "orgcurr", usd.getLong("id"), "curr", org.getLong("basecurrency"),
                "excval", 7, "effdate", days(-10));
        saved("bd_exrate", "exratetable", table, "orgcurr", usd.getLong("id"), "curr", org.getLong("basecurrency"),
                "excval", 8, "effdate", days(10));
        DynamicObject unit = saved("bd_measureunit");
        saved("bd_material", "number", "M1", "baseunit", unit, "enable", "1", "status", "C");
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        model.setValue("curr", usd.getLong("id"));
        model.beginInit();
        model.setValue("exchtype", null);
        model.setValue("ratedate", null);
        model.setValue("exchrate", 1);
        model.endInit();

        JSONObject row = new JSONObject();
        row.put("rowNum", 0);
        row.put("material", new JSONObject(Collections.singletonMap("number", "M1")));
        view.importEntry("materialentry", Collections.singletonList(row), new ImportLogger());

        assertEquals(unit.getLong("id"), ((DynamicObject) model.getValue("unit", 0)).getLong("id"));
        assertEquals(table, ((DynamicObject) model.getValue("exchtype")).getLong("id"));
        assertNotNull(model.getValue("ratedate"));
        assertEquals(0, BigDecimal.valueOf(7).compareTo((BigDecimal) model.getValue("exchrate")));
        assertEquals("0", model.getValue("quotation"));
    }
}
