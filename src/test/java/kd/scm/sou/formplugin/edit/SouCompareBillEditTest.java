/*
 * Exercises the compare bill form. Before each test the fixture seeds inquiry INQ-1 with quotes
 * from suppliers 甲 and 乙, and the compare tool turns it into one stored sou_compare bill. Tests
 * open that bill by pk, set values, click grids and toolbar items, answer confirms and read the
 * model, page cache, messages and shown forms. Registered extension plugins are cleared first so a
 * verifier from one test cannot reach another. Several tests change the fixture's inquiry or
 * suppliers and save them, and the bill form reads those records when it is reopened.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.sou.formplugin.CompareToolFixture;
import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;

public class SouCompareBillEditTest {
    /**
     * A new fixture is made before every test, together with bill, so each test starts from its
     * own inquiry, suppliers and quotes.
     */
    private CompareToolFixture f;
    /**
     * Changes made through a form are read back with stored, not from this object.
     */
    private DynamicObject bill;

    /** The compare bill the tool makes for INQ-1: ten pieces from B (乙) at 101.7. */
    public static DynamicObject compareBill(CompareToolFixture f) {
        // Runs tocompare from the fixture's opened form and returns the first stored compare bill,
        // so a caller building a second bill deletes the first beforehand.
        f.open().invokeOperation("tocompare");
        return Store.get().all("sou_compare").iterator().next();
    }

    public static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sou_compare");
        p.setPkId(pk);
        return FormHost.open(p);
    }

    /**
     * Joins row-0 values with spaces, using the name of reference values and String.valueOf
     * otherwise. A null prints as null, and a decimal keeps its scale, as in 973.50.
     */
    private static String row(FormView view, String... fields) {
        StringBuilder s = new StringBuilder();
        for (String field : fields) {
            Object v = view.getModel().getValue(field, 0);
            s.append(v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : String.valueOf(v)).append(' ');
        }
        return s.toString().trim();
    }

    private DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_compare");
    }

    /**
     * Reads the given view's own show parameter, unlike a lookup on the last form it showed.
     */
    private static Object param(FormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    @BeforeEach
    void seed() {
        // Clears registered extensions, such as the push-notice verifier, before the fixture
        // builds the bill.
        PluginProxy.clear();
        f = new CompareToolFixture();
        bill = compareBill(f);
    }

    @Test
    void newBillTakesThePurchaseOrgAndStartsUnchanged() {
        // A new bill without a pk takes the fixture's purchase org and push result 0, and turns
        // off automatic row adding through the page cache. None of this marks the model changed.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sou_compare");
        FormView view = FormHost.open(p);
        assertEquals(f.org.getPkValue(), view.getModel().getValue("org_id"));
        assertEquals("0", view.getModel().getValue("pushresult"));
        assertEquals("false", view.getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void openedBillShowsOneColumnPerQuotingSupplier() {
        // An attachment owned by the inquiry must appear on the bill's inquiry attachment panel.
        save(obj("bd_attachment", "ownerentity", "sou_inquiry", "ownerid", f.inquiry.getPkValue(),
                "panelkey", "attachmentpanel", "name", "i.pdf"));
        FormView view = open(bill.getPkValue());
        assertEquals("i.pdf", ((AttachmentPanel) view.getControl("inquiryattachpanel")).getAttachments().get(0).get("name"));
        // There is one price column per quoting supplier, captioned with the supplier name: 113.00
        // for 甲 and 101.70 for 乙, with supquote3 hidden. The page cache maps the line's source
        // entry id to both supplier ids, and each supplier id to its quote number.
        assertEquals("甲 乙", ((FieldEdit) view.getControl("supquote1")).getCaption().getLocaleValue() + " "
                + ((FieldEdit) view.getControl("supquote2")).getCaption().getLocaleValue());
        assertEquals("113.00 101.70", row(view, "supquote1", "supquote2"));
        assertTrue(view.isVisible("supquote2"));
        assertFalse(view.isVisible("supquote3"));
        assertEquals("[" + f.supA.getPkValue() + "," + f.supB.getPkValue() + "]",
                view.getPageCache().get(bill.getDynamicObjectCollection("materialentry").get(0).getString("srcentryid")));
        assertEquals("Q-乙", view.getPageCache().get(f.supB.getString("id")));
        assertFalse(view.isVisible("bar_pusheas"));
        assertTrue(view.isVisible("baritemap"));
        assertFalse(view.isVisible("adopttaxamount"));
        assertTrue(view.isVisible("bar_audit"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void quoteRowClickSelectsTheSuppliersMaterialRows() {
        FormView view = open(bill.getPkValue());
        EntryGrid quotes = view.getControl("quoentry");
        EntryGrid materials = view.getControl("materialentry");
        // Clicking 乙's quote row selects material row 0, the line adopted from 乙, and clicking 甲's
        // row still selects exactly one row.
        quotes.clickRow(1);
        assertEquals(0, materials.getSelectRows()[0]);
        quotes.clickRow(0);
        assertEquals(1, materials.getSelectRows().length);
    }

    @Test
    void changedSupplierBringsItsQuote() {
        // 甲 gets an earlier award at 120 and two ladder prices, 120 from 0 to 10 and 110 from 10
        // to 99. Qty 10 takes 110, giving tax amount 1100, price 97.35 and amount 973.50.
        f.history(f.org, f.supA, "120", 30);
        DynamicObject quoted = f.quoteA.getDynamicObjectCollection("materialentry").get(0);
        set(quoted.getDynamicObjectCollection("laddersubentry").addNew(), "ladderqtyfrom", BigDecimal.ZERO,
                "ladderqtyto", BigDecimal.TEN, "laddertaxprice", new BigDecimal("120"));
        set(quoted.getDynamicObjectCollection("laddersubentry").addNew(), "ladderqtyfrom", BigDecimal.TEN,
                "ladderqtyto", new BigDecimal("99"), "laddertaxprice", new BigDecimal("110"));
        save(f.quoteA);
        FormView view = open(bill.getPkValue());
        view.setValue("supplier", f.supA.getPkValue());
        assertEquals("甲 97.35 110.00 973.50 1100.00 120.00 1 2", row(view, "supplier", "price", "taxprice", "amount",
                "taxamount", "lastwinprice", "maintainladder") + " " + view.getModel().getEntryEntity("laddersubentry").size());
        assertEquals(f.quoteA.getString("id"), row(view, "srcbillid"));
        assertEquals("1100.00 1", view.getModel().getValue("adoptamount", 0) + " " + view.getModel().getValue("isadopt", 0));
    }

    @Test
    void supplierWithoutAUsableQuoteLineIsRefusedWithItsHistory() {
        // Supplier 丙 is added to the quote rows, but its quote line has entrystatus B. Choosing 丙
        // is refused, and the line keeps 乙 at 101.7 with 乙's last award price of 100.
        DynamicObject supC = save(obj("bd_supplier", "name", "丙"));
        DynamicObject quoteC = f.quote(f.inquiry, supC, "95", "107.35");
        quoteC.getDynamicObjectCollection("materialentry").get(0).set("entrystatus", "B");
        save(quoteC);
        set(bill.getDynamicObjectCollection("quoentry").addNew(), "entrysupplier", supC, "quobillno", "Q-丙");
        save(bill);
        f.history(f.org, f.supB, "100", 20);
        f.history(f.org, supC, "150", 10);
        FormView view = open(bill.getPkValue());
        view.setValue("supplier", supC.getPkValue());
        assertEquals("乙 101.7 100.00", row(view, "supplier", "taxprice", "lastwinprice"));
    }

    @Test
    void qtyTaxAmountAndTheSupplierList() {
        // 丙 quotes 0 and stays out of the supplier F7 filter, which lists only 甲 and 乙. The line's
        // unit becomes a box of 12 base units, so qty 2 gives basicqty 24 and tax amount 2 × 101.7
        // = 203.40.
        DynamicObject supC = save(obj("bd_supplier", "name", "丙"));
        f.quote(f.inquiry, supC, "0", "0");
        DynamicObject box = save(obj("bd_measureunits", "name", "箱"));
        save(obj("bd_measureunitconv", "srcmuid", box.getPkValue(), "desmuid", f.unit.getPkValue(), "numerator", 12,
                "denominator", 1));
        bill.getDynamicObjectCollection("materialentry").get(0).set("unit", box);
        save(bill);
        FormView view = open(bill.getPkValue());
        String quoted = "[" + f.supA.getPkValue() + ", " + f.supB.getPkValue() + "]";
        assertEquals(quoted, view.openF7("supplier", 0).getListFilterParameter().getQFilters().get(0).getValue().toString());
        view.setValue("qty", new BigDecimal("2"));
        assertEquals("2 24 203.40", row(view, "qty", "basicqty", "taxamount"));
        // Editing the tax amount to 300 is expected to set adoptamount 300 and isadopt 1 at row 1.
        // Changing the supplier afterwards leaves the F7 filter unchanged.
        view.setValue("taxamount", new BigDecimal("300"));
        assertEquals("300 1", view.getModel().getValue("adoptamount", 1) + " " + view.getModel().getValue("isadopt", 1));
        view.setValue("supplier", f.supA.getPkValue());
        assertEquals(quoted, view.openF7("supplier", 0).getListFilterParameter().getQFilters().get(0).getValue().toString());
    }

    @Test
    void hyperlinksOpenTheQuoteAndTheEarlierCompareBills() {
        // The line's last compare and last win ids point at an earlier compare bill expected to be
        // numbered CMP-20.
        DynamicObject old = f.history(f.org, f.supB, "100", 20);
        set(bill.getDynamicObjectCollection("materialentry").get(0), "lastcompareid", old.getString("id"),
                "lastwinbillid", old.getString("id"));
        save(bill);
        // The three hyperlinks open 乙's quote and then that earlier bill twice, in click order.
        FormView view = open(bill.getPkValue());
        ((EntryGrid) view.getControl("quoentry")).clickHyperLink("quobillno", 1);
        ((EntryGrid) view.getControl("materialentry")).clickHyperLink("lastcompareprice", 0);
        ((EntryGrid) view.getControl("materialentry")).clickHyperLink("lastwinprice", 0);
        assertEquals("sou_quote " + f.quoteB.getPkValue() + ", sou_compare CMP-20, sou_compare CMP-20",
                view.getShownForms().stream().map(v -> v.getEntityId() + " " + (v.getEntityId().equals("sou_quote")
                        ? v.getModel().getValue("id") : v.getModel().getValue("billno")))
                        .collect(java.util.stream.Collectors.joining(", ")));
    }

    @Test
    void compareAgainOpensTheToolForTheBillsLinesAndClosesTheBill() {
        // comparetool asks to confirm; Yes opens the tool for INQ-1 and its entry ids and closes
        // the bill. Once the inquiry is back in status A, the same steps only post a tip and the
        // bill stays open.
        FormView view = open(bill.getPkValue());
        view.invokeOperation("comparetool");
        assertEquals("重新定标将关闭当前单据，是否继续？", view.getMessages("confirm").get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        FormView tool = view.getLastShownForm();
        assertEquals("sou_comparetool INQ-1 [" + f.inquiry.getDynamicObjectCollection("materialentry").get(0).getPkValue()
                + "]", tool.getEntityId() + " " + param(tool, "inquiryno") + " " + param(tool, "inquiryEntryIds"));
        assertTrue(view.isClosed());
        save(set(f.inquiry, "bizstatus", "A"));
        view = open(bill.getPkValue());
        view.invokeOperation("comparetool");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("询价单（编号：INQ-1）的项目状态为“报价中”，不允许进入重新定标。", view.getMessages("tip").get(0));
        assertFalse(view.isClosed());
    }

    @Test
    void pushesCheckTheNoticeTheEndedInquiryAndPotentialSuppliers() {
        // push1 fails while the inquiry is not in status C. At C, push2 succeeds, but a registered
        // verifier that returns text makes push1 fail again. At E, updateappr fails. The three
        // messages are collected in that order.
        FormView view = open(bill.getPkValue());
        assertFalse(view.invokeOperation("push1").isSuccess());
        save(set(f.inquiry, "bizstatus", "C"));
        assertTrue(view.invokeOperation("push2").isSuccess());
        PluginProxy.register("SCM_SOU_COMPARE_PUSHNOTICE", (ISouComparePushNoticeVerify) no -> "no " + no);
        assertFalse(view.invokeOperation("push1").isSuccess());
        PluginProxy.clear();
        save(set(f.inquiry, "bizstatus", "E"));
        assertFalse(view.invokeOperation("updateappr").isSuccess());
        assertEquals("[比价单关联的询价单项目状态不是已定标，不能发布结果公告。, no INQ-1, 该询价单已经终止，不允许生成下游单据。]",
                view.getMessages("message").toString());
        save(set(f.supB, "supplier_status", save(obj("bd_supplierstatus", "number", "QZGYS"))));
        view = open(bill.getPkValue());
        view.clickItem("tbmain", "toorder", "toeasorder");
        assertEquals(Collections.singletonList(bill.getString("billno")
                + ":物料分录第1行供应商为潜在供应商，认证为正式供应商才能关联下游单据。"), view.getMessages("error"));
        assertTrue(view.getMessages("message").isEmpty());
    }

    @Test
    void submitAsksAboutPotentialSuppliersAndRepeatedIps() {
        // 乙 in status QZGYS and every quote row sharing one IP give one confirm that lists both
        // warnings on separate lines. The stored bill stays in A until Yes, then moves to B.
        save(set(f.supB, "supplier_status", save(obj("bd_supplierstatus", "number", "QZGYS"))));
        for (DynamicObject q : bill.getDynamicObjectCollection("quoentry")) {
            q.set("ipaddress", "1.1.1.1");
        }
        save(bill);
        FormView view = open(bill.getPkValue());
        view.clickItem("tbmain", "bar_submit", "submit");
        assertEquals("提示一：物料分录第1行供应商为潜在供应商，不是正式供应商，后续无法下推单据。" + System.lineSeparator()
                + "提示二：存在IP重复的供应商。", view.getConfirmDetails().get(0));
        assertEquals("A", stored().getString("billstatus"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", stored().getString("billstatus"));
    }

    @Test
    void traceUpShowsTheQuotesAndTheInquiry() {
        // The upstream tracker lists both quotes under sou_quote and the inquiry under
        // sou_inquiry. traceorder with no orders posts a tip.
        FormView view = open(bill.getPkValue());
        view.invokeOperation("mytrackup");
        Map<?, ?> param = (Map<?, ?>) param(view.getLastShownForm(), "param");
        assertEquals("sou_lookuptracker", view.getLastShownForm().getEntityId());
        assertEquals(new HashSet<>(Arrays.asList(f.quoteA.getPkValue(), f.quoteB.getPkValue())), param.get("sou_quote"));
        assertEquals(Collections.singleton(f.inquiry.getPkValue()), param.get("sou_inquiry"));
        view.invokeOperation("traceorder");
        assertEquals("没有关联的下游订单。", view.getMessages("tip").get(0));
    }

    @Test
    void ordersArePushedAtOnceOrAfterTheRuleChoice() {
        // At billstatus C with no conversion rules, toeasorder pushes right away, which is
        // recorded as a push on sou_compare.
        save(set(bill, "billstatus", "C"));
        FormView view = open(bill.getPkValue());
        view.invokeOperation("toeasorder");
        assertEquals("push sou_compare", Store.get().operations.get(Store.get().operations.size() - 1).get("key") + " "
                + Store.get().operations.get(Store.get().operations.size() - 1).get("entity"));
        for (String rule : new String[]{"R1", "R2"}) {
            save(obj("botp_convertrule", "number", rule, "sourceentity", "sou_compare", "targetentity", "pur_order", "enable", "1"));
        }
        System.setProperty("scm.platform", "xkgalaxy");
        // With two enabled rules to pur_order and the platform property set, the operation shows a
        // rule list holding both rules. Returning R2 and closing creates the order, whose number
        // is written to pobillno.
        try {
            ((EntryGrid) view.getControl("materialentry")).select(0);
            view.invokeOperation("toeasorder");
            FormView rules = view.getLastShownForm();
            assertEquals("pur_botp_list order " + bill.getPkValue() + " 2", rules.getEntityId() + " "
                    + param(rules, "tobilltype") + " " + param(rules, "pkstr") + " " + ((List<?>) param(rules, "rules")).size());
            rules.returnDataToParent(Collections.singletonMap("rule", "R2"));
            rules.close();
        } finally {
            // The property is cleared in finally so it cannot affect later tests even when an
            // assertion fails.
            System.clearProperty("scm.platform");
        }
        DynamicObject order = Store.get().all("pur_order").iterator().next();
        assertEquals(order.getString("billno"), view.getModel().getValue("pobillno", 0));
        view.invokeOperation("traceorder");
        assertEquals(Collections.singleton(order.getPkValue()),
                ((Map<?, ?>) param(view.getLastShownForm(), "param")).get("pur_order"));
        // A third push is expected to add a failure message. After ordering, a reopened bill hides
        // bar_audit.
        view.invokeOperation("toeasorder");
        assertEquals("[单据生成成功。, 生成采购订单成功。, 单据生成失败。]", view.getMessages("message").toString());
        assertFalse(open(bill.getPkValue()).isVisible("bar_audit"));
    }

    @Test
    void adoptionAgainRebuildsTheBillByTheRule() {
        FormView view = open(bill.getPkValue());
        // Saving with 甲 stores 甲. adopttaxprice then re-adopts by tax price, back to 乙 at 101.7 in
        // both the store and the view.
        view.setValue("supplier", f.supA.getPkValue());
        view.invokeOperation("save");
        assertEquals("甲", stored()
                .getDynamicObjectCollection("materialentry").get(0).getString("supplier.name"));
        view.invokeOperation("adopttaxprice");
        DynamicObject saved = stored();
        assertEquals("乙 101.7", saved.getDynamicObjectCollection("materialentry").get(0).getString("supplier.name") + " "
                + saved.getDynamicObjectCollection("materialentry").get(0).getString("taxprice"));
        assertEquals("乙 101.7", row(view, "supplier", "taxprice"));
        // Adopting by selected tax amount with no row selected posts a message. adoptselectamount
        // on row 0 keeps 乙 and leaves no adoptType in the page cache.
        view.invokeOperation("adoptselecttaxamount");
        assertEquals("请选择至少一条询价明细。", view.getMessages("message").get(0));
        ((EntryGrid) view.getControl("materialentry")).select(0);
        view.invokeOperation("adoptselectamount");
        assertEquals("乙", row(view, "supplier"));
        assertEquals(null, view.getPageCache().get("adoptType"));
        // a second line, cheaper at A (50 to 80): by tax price the rows go to B and A, the selected sum elects A
        DynamicObject line = f.inquiry.getDynamicObjectCollection("materialentry").addNew();
        set(line, "material", f.material, "unit", f.unit, "qty", BigDecimal.TEN, "entrybizstatus", "B");
        // The inquiry is saved before the quotes, so the new line has the id their rows refer to.
        save(f.inquiry);
        for (DynamicObject quote : Arrays.asList(f.quoteA, f.quoteB)) {
            // Each quote gets a copy of its first row with the id cleared, so it saves as a new
            // row linked to the new inquiry line, priced 50 for 甲 and 80 for 乙.
            DynamicObject q = quote.getDynamicObjectCollection("materialentry").addNew();
            q.values().putAll(quote.getDynamicObjectCollection("materialentry").get(0).values());
            set(q, "id", null, "srcentryid", line.getString("id"), "inquiryentryid", line.getPkValue(),
                    "taxprice", new BigDecimal(quote == f.quoteA ? "50" : "80"));
            save(quote);
        }
        // The old bill is deleted so compareBill returns the bill rebuilt from the two-line
        // inquiry.
        Store.get().delete("sou_compare", bill.getPkValue());
        view = open(compareBill(f).getPkValue());
        assertEquals("乙 甲", row(view, "supplier") + " " + ((DynamicObject) view.getModel().getValue("supplier", 1)).getString("name"));
        ((EntryGrid) view.getControl("materialentry")).select(0, 1);
        // Across both selected lines 甲 totals 113 + 50 = 163 against 乙's 101.7 + 80 = 181.7, so
        // both lines move to 甲.
        view.invokeOperation("adoptselecttaxamount");
        assertEquals("甲 甲", row(view, "supplier") + " " + ((DynamicObject) view.getModel().getValue("supplier", 1)).getString("name"));
    }

    @Test
    void detailAndTurnsDialogs() {
        // Three operations show three dialogs in order, each with its own parameters. The turns
        // dialog also names its operation.
        FormView view = open(bill.getPkValue());
        view.invokeOperation("quotedetail");
        view.invokeOperation("comparedetail");
        view.invokeOperation("turns");
        List<FormView> shown = view.getShownForms();
        assertEquals("sou_quoteinfo_detail " + bill.getPkValue() + " INQ-1|sou_comparedetail INQ-1|sou_inquiryturns compare",
                shown.get(0).getEntityId() + " " + param(shown.get(0), "billId") + " " + param(shown.get(0), "inquiryno")
                        + "|" + shown.get(1).getEntityId() + " " + param(shown.get(1), "inquiryno") + "|"
                        + shown.get(2).getEntityId() + " " + param(shown.get(2), "source"));
        assertEquals("发起新一轮报价", param(shown.get(2), "operateName"));
        // A qty change made while a dialog is open is expected to read 10 again once the last
        // dialog closes.
        view.setValue("qty", new BigDecimal("3"));
        view.getLastShownForm().close();
        assertEquals("10", row(view, "qty"));
        // With the inquiry in status C, turns only posts a tip.
        save(set(f.inquiry, "bizstatus", "C"));
        view.invokeOperation("turns");
        assertEquals("询价单项目状态为已开标的才能发起新一轮报价。", view.getMessages("tip").get(0));
    }
}
