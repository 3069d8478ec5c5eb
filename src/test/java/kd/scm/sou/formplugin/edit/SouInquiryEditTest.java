package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.days;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.offered;
import static kd.scm.sou.formplugin.Seed.reload;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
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
}
