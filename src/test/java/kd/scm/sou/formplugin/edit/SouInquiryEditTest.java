/*
 * Tests the main inquiry edit form: F7 filters, defaults for a new bill, opening and copying, save
 * and audit stamps, header change handlers, import, and the toolbar operations. Each toolbar
 * operation either opens a dialog or refuses with a message, depending on billstatus, bizstatus,
 * end date and the related quote, compare and order bills. Before each test the store is cleared
 * and a purchasing org with a base currency and exchange rate table is made the request's org, so
 * new bills take their defaults from it. Most tests build an inquiry object, save it and reopen it
 * through open, so a later change to the object is only seen after another open or save. refused
 * checks the common outcome of a status rule, where nothing opens and exactly one message appears.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInquiryEditTest {
    /**
     * The purchasing org that is the current org in every test; assertions read its id,
     * basecurrency and exratetable.
     */
    private DynamicObject org;

    @BeforeEach
    void seed() {
        Store.reset();
        org = saved("bos_org", "fispurchase", true, "basecurrency", saved("bd_currency").getLong("id"),
                "exratetable", saved("bd_exratetable").getLong("id"));
        RequestContext.get().setOrgId(org.getLong("id"));
    }

    private static DynamicObject supplier(String name) {
        // Each supplier gets its own business partner. The name lets tests read back row order,
        // and the partner id is what the replenish dialog receives.
        return saved("bd_supplier", "name", name, "bizpartner", saved("bd_bizpartner"));
    }

    private static FormView open(DynamicObject bill) {
        // Saves first and then loads by pk, so the view always shows the stored copy, never the
        // object passed in.
        return bill("sou_inquiry", save(bill).getPkValue());
    }

    /** Runs the operation on the stored bill: nothing opens and one message of the kind shows; its text. */
    private static String refused(DynamicObject bill, String operation, String kind) {
        FormView view = open(bill);
        assertNull(run(view, operation));
        // The failure text names the operation and bizstatus, so a failing case inside a loop can
        // be identified.
        assertEquals(1, view.getMessages(kind).size(), operation + " " + bill.getString("bizstatus"));
        return view.getMessages(kind).get(0);
    }

    private static Object items(FormView view, String combo) {
        // Returns the combo's item values in display order, for example ["1", "2"] for taxtype
        // when supscope is "2".
        return ((ComboEdit) view.getControl(combo)).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    private static DynamicObject compareBill(String billstatus) {
        // Every compare bill points at inquiry number XJ-1, the number the compare tool assertion
        // shows the seeded inquiries carry. The compare result test shows that only bills with
        // billstatus C are picked.
        return saved("sou_compare", "inquiryno", "XJ-1", "billstatus", billstatus);
    }

    @Test
    void theF7ListsOfferNewPartnersPurchaseOrgsAndTheGroupStandards() {
        // Supplier A is already on row 0, so the supplier list offers only B. The org list offers
        // only the purchasing org and not the plain org saved below. A sou group standard puts
        // groupStandard on the material F7.
        DynamicObject other = supplier("B");
        saved("bd_materialgroupstandard", "app", "sou");
        saved("bos_org");
        FormView view = bill("sou_inquiry", null);
        // createNewEntryRow returns the new row's index, which is the row that receives supplier
        // A.
        view.getModel().setValue("supplier", supplier("A").getLong("id"), view.getModel().createNewEntryRow("entryentity"));

        assertEquals(Collections.singleton(other.getLong("id")), offered(view.openF7("supplier", 0)));
        assertEquals(Collections.singleton(org.getLong("id")), offered(view.openF7("org", -1)));
        assertNotNull(view.openF7("material", -1).getCustomParam("groupStandard"));
    }

    @Test
    void aNewInquiryTakesTheOrgCurrencyRateTableRateDateAndTheUsersOperator() {
        // An operator record for the current user with group 7 makes a new bill take that operator
        // and 7 as its operatorgroup.
        long operator = saved("bd_operator", "operator", RequestContext.get().getCurrUserId(), "operatorgrpid", 7L)
                .getLong("id");
        IDataModel model = bill("sou_inquiry", null).getModel();
        // id unwraps base data values to their ids, so they compare directly with the ids stored
        // on the org.
        assertEquals(Arrays.asList(org.get("basecurrency"), org.get("exratetable"), operator, 7L),
                Arrays.asList(id(model.getValue("loccurr")), id(model.getValue("exchtype")), id(model.getValue("operator")),
                        model.getValue("operatorgroup")));
        assertNotNull(model.getValue("ratedate"));
    }

    @Test
    void openingSortsSupplierRowsByRoundRecomputesTheirStatusAndSetsTheForm() {
        // The supplier rows are saved out of order: round 2 with tomorrow's deadline, a blank
        // round, then round 1 with yesterday's deadline. On opening they are sorted 1, 2, blank.
        // Only the round 1 row, whose deadline has passed, is recomputed to F.
        DynamicObject bill = inquiry("C", "A", "supscope", "2", "enddate", days(2));
        row(bill, "entryentity", "supplier", supplier("second"), "entryturns", "2", "deadline", days(1));
        row(bill, "entryentity", "supplier", supplier("blank"), "entryturns", "");
        row(bill, "entryentity", "supplier", supplier("first"), "entryturns", "1", "deadline", days(-1));
        // With a material row carrying prbillid, opening leaves org, taxtype and unit disabled.
        row(bill, "materialentry", "prbillid", "88");
        FormView view = open(bill);
        assertEquals(Arrays.asList("first", "second", "blank"), column(view.getModel().getEntryEntity("entryentity"), "supplier.name"));
        assertEquals(Arrays.asList("F", "A", "A"), column(view.getModel().getEntryEntity("entryentity"), "supplierbizstatus"));
        assertEquals(Arrays.asList("1", "2"), items(view, "taxtype"));
        assertFalse(view.isEnable("org") || view.isEnable("taxtype") || view.isEnable("unit"));
        assertTrue(view.isVisible("replenishsupplier"));

        // An enabled api config record together with supscope "1" widens taxtype to three items
        // and hides replenishsupplier.
        saved("pbd_apiconfig", "number", "EAS", "enable", true);
        bill.set("supscope", "1");
        view = open(bill);
        assertEquals(Arrays.asList("1", "2", "3"), items(view, "taxtype"));
        assertFalse(view.isVisible("replenishsupplier"));
    }

    @Test
    void aCopyDropsSuppliersLogsStatisticsAndSourceLinks() {
        // Opening with iscopy drops the supplier and log rows, nulls quotenum, audit and the row's
        // srcbillid, and resets pushnotice to 0.
        DynamicObject bill = inquiry("C", "D", "quotenum", 3, "audit", "ok", "pushnotice", 2);
        row(bill, "entryentity", "supplier", supplier("A"));
        row(bill, "entrylog", "turns_log", "1");
        row(bill, "materialentry", "srcbillid", "9");
        FormView copied = bill("sou_inquiry", save(bill).getPkValue(), "iscopy", true);
        IDataModel model = copied.getModel();
        assertEquals(0, model.getEntryRowCount("entryentity") + model.getEntryRowCount("entrylog"));
        assertEquals(Arrays.asList(null, null, 0, null), Arrays.asList(model.getValue("quotenum"), model.getValue("audit"),
                model.getValue("pushnotice"), model.getEntryRowEntity("materialentry", 0).get("srcbillid")));
        FormView view = open(bill);
        // The copy operation on an open view also drops supplier rows. Saving both copies leaves 3
        // stored inquiries, and the original still holds its one supplier row.
        view.invokeOperation("copy");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(copied.invokeOperation("save").isSuccess() && view.invokeOperation("save").isSuccess());
        assertEquals(3, Store.get().all("sou_inquiry").size());
        assertEquals(1, Store.get().find("sou_inquiry", bill.getPkValue()).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void savingStampsTheCreatorOnceAuditRecomputesSupplierStatusAndOpeningBidsRefreshes() {
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        // The first save stamps creator_id with the current user and sets createtime; the second
        // save further down keeps the same createtime.
        view.invokeOperation("save");
        DynamicObject saved = reload(model.getDataEntity());
        assertEquals(RequestContext.get().getCurrUserId(), saved.getLong("creator_id"));
        assertNotNull(saved.getDate("createtime"));
        // A supplier row whose deadline passed yesterday is recomputed to status F by audit.
        model.setValue("deadline", days(-1), model.createNewEntryRow("entryentity"));
        view.invokeOperation("save");
        assertEquals(saved.getDate("createtime"), reload(saved).getDate("createtime"));
        view.invokeOperation("audit");
        assertEquals("F", model.getValue("supplierbizstatus", 0));

        // The stored bill's bizstatus is changed behind the open view; clicking openbid reloads it
        // and the view shows B.
        saved.set("bizstatus", "B");
        save(saved);
        view.clickItem("tbmain", "openbid", "openbid");
        assertEquals("B", model.getValue("bizstatus"));
    }

    @Test
    void aBuyerQuotesOnlyWhileTheQuoteServiceAllowsIt() {
        DynamicObject bill = inquiry("C", "A", "enddate", days(1));
        // With the end date ahead, quote is forwarded as one recorded operation with key "quote"
        // and option quote_source "sou". Once the end date has passed it fails and records nothing
        // more.
        open(bill).invokeOperation("quote");
        Map<String, Object> op = Store.get().operations.get(0);
        assertEquals(Arrays.asList("quote", "sou"), Arrays.asList(op.get("key"), ((Map<?, ?>) op.get("option")).get("quote_source")));
        bill.set("enddate", days(-1));
        assertFalse(open(bill).invokeOperation("quote").isSuccess());
        assertEquals(1, Store.get().operations.size());
    }

    @Test
    void replenishingSuppliersOpensTheDialogWithTheCurrentRoundAndReloadsOnClose() {
        DynamicObject current = supplier("A");
        DynamicObject bill = inquiry("C", "B", "org", org);
        // Only the round 1 row counts as current, so the round 0 supplier is left out of the
        // dialog's supplierIds and bizpartnerIds.
        row(bill, "entryentity", "supplier", current, "entryturns", "1");
        row(bill, "entryentity", "supplier", supplier("old"), "entryturns", "0");
        // bizstatus B refuses replenishing with an error; the dialog opens only after bizstatus
        // becomes A.
        refused(bill, "replenishsupplier", "error");

        bill.set("bizstatus", "A");
        FormView view = open(bill);
        FormShowParameter dialog = run(view, "replenishsupplier");
        assertEquals("sou_inquirysupplier", dialog.getFormId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertEquals(Arrays.asList(Collections.singletonList(current.get("id")), Collections.singletonList(
                current.get("bizpartner_id")), org.get("id"), bill.get("id")),
                params(dialog, "supplierIds", "bizpartnerIds", "org", "billid"));
        // The stored title changes while the dialog is open, and closing the dialog reloads the
        // view, which then shows "changed".
        bill.set("inquirytitle", "changed");
        save(bill);
        view.getLastShownForm().close();
        assertEquals("changed", view.getModel().getValue("inquirytitle"));
    }

    @Test
    void theEndDateMayChangeOnlyWhileQuotingAndNotDuringAnAutomaticOpening() {
        DynamicObject bill = inquiry("C", "A", "enddate", days(1), "opentype", "1", "supquonum", 1);
        // bizstatus A with a future end date opens the end-date dialog with the bill id and the
        // current end date.
        FormShowParameter dialog = run(open(bill), "alertdate");
        assertEquals("sou_alertdate", dialog.getFormId());
        assertEquals(Arrays.asList(bill.get("id"), bill.get("enddate")), params(dialog, "billid", "enddate"));
        // Each case is refused with a message: bizstatus B, bizstatus D, or bizstatus A with an
        // end date already past.
        for (Object[] c : new Object[][]{{"B", days(1)}, {"D", days(1)}, {"A", days(-1)}}) {
            refused(inquiry("C", (String) c[0], "enddate", c[1], "opentype", "1", "supquonum", 1), "alertdate", "message");
        }
    }

    @Test
    void comparingOpensTheToolForAnOpenedAuditedInquiryPastItsEnd() {
        DynamicObject bill = inquiry("C", "B", "enddate", days(-1), "opentype", "1");
        // An audited quote of origin "1" on XJ-1 lets compare open the tool for an opened bill
        // (bizstatus B) whose end date is past.
        saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "C", "origin", "1");
        FormShowParameter tool = run(open(bill), "compare");
        assertEquals("sou_comparetool", tool.getFormId());
        assertEquals(Arrays.asList(bill.get("id"), "XJ-1"), params(tool, "inquiryBillId", "inquiryno"));
        // An unaudited compare bill for the same inquiry turns compare into a confirmation;
        // answering Yes opens the tool.
        compareBill("A");
        FormView view = open(bill);
        assertNull(run(view, "compare"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("sou_comparetool", view.getLastShownForm().getFormShowParameter().getFormId());

        // Each code packs billstatus, bizstatus, end-date sign and opentype. For example, "CB-1"
        // is billstatus C, bizstatus B, end date yesterday and opentype "1": the passing case from
        // above, but with the store cleared, so it has no quote. Every case must be refused with
        // an error ending in the same suffix.
        for (String c : new String[]{"AB-2", "CA-2", "CE-2", "CC-2", "CB-1", "CB+2"}) {
            Store.reset();
            assertTrue(refused(inquiry(c.substring(0, 1), c.substring(1, 2), "enddate", days(c.charAt(2) == '-' ? -1 : 1),
                    "opentype", c.substring(3)), "compare", "error").endsWith("比价。"));
        }
    }

    @Test
    void theCompareResultOpensTheLastAuditedCompareBill() {
        DynamicObject bill = inquiry("C", "C");
        // With no audited compare bill the exact refusal text is shown as a message.
        assertEquals("询价单还没有已审核的比价单，不能查看比价结果。", refused(bill, "compareresult", "message"));
        compareBill("C");
        DynamicObject last = compareBill("C");
        compareBill("A");
        // Of two C compare bills and a later A bill, the later C bill is opened by pk.
        BillShowParameter compare = (BillShowParameter) run(open(bill), "compareresult");
        assertEquals(Arrays.asList("sou_compare", last.getPkValue()), Arrays.asList(compare.getFormId(), compare.getPkId()));
    }

    @Test
    void aNewRoundOpensTheRoundDialogForAnOpenedInquiry() {
        DynamicObject bill = inquiry("C", "B", "inquirytitle", "bolts");
        row(bill, "materialentry");
        // An opened bill (bizstatus B) opens the round dialog with turns "2", the bill pk and
        // title, no success value, and the operation name. bizstatus A is refused with a tip.
        FormShowParameter dialog = run(open(bill), "turns");
        assertEquals("sou_inquiryturns", dialog.getFormId());
        assertEquals(Arrays.asList("2", bill.getPkValue(), "bolts", null, "发起新一轮报价"),
                params(dialog, "turns", "billid", "inquirytitle", "success", "operateName"));
        bill.set("bizstatus", "A");
        assertEquals("询价单项目状态为已开标的才能发起新一轮报价。", refused(bill, "turns", "tip"));
    }

    @Test
    void terminatingOpensTheDialogUnlessExecutedEndedOrOrdered() {
        DynamicObject bill = inquiry("C", "B");
        // bizstatus B opens the end dialog with inquiryBillId.
        FormShowParameter dialog = run(open(bill), "terminate");
        assertEquals("sou_inquiryend", dialog.getFormId());
        assertEquals(bill.get("id"), dialog.getCustomParam("inquiryBillId"));
        // A purchase order whose row points at an audited compare bill of this inquiry makes
        // terminate refuse even bizstatus B, as well as D and E.
        DynamicObject order = obj("pm_purorderbill");
        row(order, "billentry", "srcbillid", compareBill("C").getLong("id"));
        save(order);
        for (String status : new String[]{"D", "E", "B"}) {
            bill.set("bizstatus", status);
            refused(bill, "terminate", "message");
        }
    }

    @Test
    void trackingDownShowsTheViewableDownstreamBillsOfAnAuditedOpenedInquiry() {
        DynamicObject bill = inquiry("A", "B", "opentype", "2");
        // Refused while billstatus is A, and again once audited but before any downstream bill
        // exists.
        refused(bill, "mytrackdown", "tip");
        bill.set("billstatus", "C");
        refused(bill, "mytrackdown", "tip");
        // Only the quote with origin "2" is offered, not the one with origin "1". The tracker
        // param maps each form id to a set of ids, two keys in all. With bizstatus A the operation
        // is refused again.
        DynamicObject quote = saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "A", "origin", "2");
        saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "A", "origin", "1");
        DynamicObject compare = compareBill("A");
        FormShowParameter tracker = run(open(bill), "mytrackdown");
        assertEquals("sou_lookuptracker", tracker.getFormId());
        Map<?, ?> param = tracker.getCustomParam("param");
        assertEquals(2, param.size());
        assertEquals(Collections.singleton(quote.getLong("id")), param.get("sou_quote"));
        assertEquals(Collections.singleton(compare.getLong("id")), param.get("sou_compare"));
        bill.set("bizstatus", "A");
        refused(bill, "mytrackdown", "tip");
    }

    @Test
    void headerChangesFillContactsClearSuppliersSetTheRateDateAndTheAdoptRules() {
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        // Choosing a contact fills supphone and supemail from it.
        model.setValue("supcontacter", saved("bd_suppliercontact", "phone", "123", "email", "a@b").getLong("id"));
        assertEquals(Arrays.asList("123", "a@b"), Arrays.asList(model.getValue("supphone"), model.getValue("supemail")));
        model.createNewEntryRow("entryentity");
        // Setting supscope to "1" clears the supplier rows that were already added.
        model.setValue("supscope", "1");
        assertEquals(0, model.getEntryRowCount("entryentity"));
        model.setValue("person", saved("bd_operator", "operatorgrpid", 5L).getLong("id"));
        assertEquals(5L, model.getValue("operatorgroup"));
        // ratedate is emptied and then refilled when the currency changes.
        model.setValue("ratedate", null);
        model.setValue("curr", saved("bd_currency").getLong("id"));
        assertNotNull(model.getValue("ratedate"));

        // Turning totalinquiry off resets adoptrule "3" to "1" and narrows the combo to "1" and
        // "2".
        model.setValue("totalinquiry", true);
        model.setValue("adoptrule", "3");
        model.setValue("totalinquiry", false);
        assertEquals("1", model.getValue("adoptrule"));
        assertEquals(Arrays.asList("1", "2"), items(view, "adoptrule"));
    }

    @Test
    void anImportFillsMissingUnitsAndTheRateOfTheRateDate() {
        long usd = saved("bd_currency").getLong("id");
        Object table = org.get("exratetable");
        // The org is made its own company, and two USD rates are stored for its table: 7 effective
        // ten days ago and 8 effective ten days ahead.
        save(org).set("company", org.getLong("id"));
        save(org);
        for (int day : new int[]{-10, 10}) {
            saved("bd_exrate", "exratetable", table, "orgcurr", usd, "curr", org.get("basecurrency"),
                    "excval", day < 0 ? 7 : 8, "effdate", days(day));
        }
        DynamicObject unit = saved("bd_measureunit");
        saved("bd_material", "number", "M1", "baseunit", unit, "enable", "1", "status", "C");
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        model.setValue("curr", usd);
        // exchtype, ratedate and exchrate are cleared inside beginInit/endInit, so only the import
        // can refill them.
        model.beginInit();
        model.setValue("exchtype", null);
        model.setValue("ratedate", null);
        model.setValue("exchrate", 0);
        model.endInit();

        JSONObject row = new JSONObject();
        row.put("material", new JSONObject(Collections.singletonMap("number", "M1")));
        row.put("rowNum", 0);
        view.importEntry("materialentry", Collections.singletonList(row), new ImportLogger());
        // Importing M1 fills the unit from the material's baseunit and exchtype from the org's
        // table. It takes rate 7, the only one already in effect, over the future 8, and sets
        // quotation to "0".
        assertEquals(Arrays.asList(unit.get("id"), table, "7", "0"), Arrays.asList(id(model.getValue("unit", 0)),
                id(model.getValue("exchtype")), num(model.getValue("exchrate")), model.getValue("quotation")));
        assertNotNull(model.getValue("ratedate"));
    }
}
