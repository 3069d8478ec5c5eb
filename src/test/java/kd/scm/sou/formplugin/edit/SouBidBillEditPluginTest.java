/*
 * Drives the bid bill edit form through a form host. Each test seeds master data and bills with
 * the static save, set and bill helpers, opens a bill with open, then runs operations or sets
 * values and checks the model, the controls, the posted messages and the forms shown. Store is
 * reset before every test, so each test works only with the records it saves. The helpers opened,
 * param and last read the newest shown form or message, so call them right after the operation
 * being checked.
 */
package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormHost;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The bid bill edit's jobs; its static seed and view helpers serve the other bid tests too. */
public class SouBidBillEditPluginTest {

    @BeforeEach
    void reset() {
        // Runs before every test so that saved records from an earlier test cannot skew counts,
        // such as the three sou_bidbill records expected after copying.
        Store.reset();
    }

    public static DynamicObject save(String entity, Object... values) {
        // Creates an empty record of the named entity and delegates to the object overload, so the
        // caller gets back a saved record with an id ready to reference.
        return save(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    public static DynamicObject save(DynamicObject obj, Object... values) {
        // Applies the pairs and then saves the object. With no pairs it just saves, which bill and
        // notice rely on. The same reference is returned rather than a reloaded one, so values
        // computed on load are visible only through reload.
        SaveServiceHelper.save(new DynamicObject[]{set(obj, values)});
        return obj;
    }

    public static DynamicObject set(DynamicObject obj, Object... values) {
        // Reads the arguments as key, value, key, value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException. For example, set(row, "qty", 10, "taxamount", 100) makes two set
        // calls.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    public static Object[] with(Object... values) {
        // Packs header pairs into one array so that bill can take them before its trailing varargs
        // of supplier statuses; with() means no extra fields.
        return values;
    }

    /** Bid bill "Steel" of org "Org": 30 minutes, one row (qty 10, tax amount 100), a supplier per status. */
    public static DynamicObject bill(String billstatus, String bidstatus, Object[] values, String... suppliers) {
        // The caller's values are applied last, inside save, so they override the defaults set
        // below: with("quotationtrend", "3") replaces "1". The header sumtaxamount of 100 matches
        // the single seeded row's tax amount of 100.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        set(bill.getDynamicObjectCollection("materialentry").addNew(), "qty", 10, "taxamount", 100);
        // Each status adds one supquoentry row with its own freshly saved supplier, so bill("C",
        // "C", with(), "C", "B") has two distinct suppliers in statuses C and B. Suppliers repeat
        // only when a test copies one on purpose.
        for (String status : suppliers) {
            set(bill.getDynamicObjectCollection("supquoentry").addNew(), "entrysupplier", save("bd_supplier"),
                    "supentrystatus", status);
        }
        set(bill, "org", save("bos_org", "name", "Org", "fispurchase", true), "curr",
                save("bd_currency", "sign", "¥", "amtprecision", 2), "billstatus", billstatus, "bidstatus", bidstatus,
                "name", "Steel", "quotemode", "1", "taxtype", "1", "quotationtrend", "1", "bidtime", 30,
                "sumtaxamount", new BigDecimal(100));
        // The org and currency are saved before the bill, so the bill references stored records.
        // Saving the bill gives it the id that open, notice and reload need.
        return save(bill, values);
    }

    /** A notice made (BOTP) from the bid bill. */
    public static DynamicObject notice(DynamicObject bill) {
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("sou_notice");
        // The link points at the bill's id with row index 0. Tracking down from that bill
        // therefore finds this notice under sou_notice.
        Links.add(notice.getDynamicObjectCollection("entryentity").addNew(), "entryentity",
                new BFRowId("sou_bidbill", bill.getLong("id"), 0L));
        return save(notice);
    }

    public static DynamicObject reload(DynamicObject bill) {
        // Loads a fresh copy by pk and entity name so that changes made by a form or operation
        // become visible. The object passed in is not updated.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    public static FormView open(String formId, DynamicObject bill) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        // A null bill leaves the pk null, which opens an empty new record. Otherwise the stored
        // record with that pk is loaded.
        param.setPkId(bill == null ? null : bill.getPkValue());
        return FormHost.open(param);
    }

    static FormView open(DynamicObject bill) {
        return open("sou_bidbill", bill);
    }

    /** The id of the form the operation opened, or null. */
    public static String opened(FormView view, String op) {
        // Counts the shown forms before and after the operation. An unchanged count means the
        // operation opened nothing (the cases here post a message instead) and gives null;
        // otherwise the newest form's entity id is returned.
        int shown = view.getShownForms().size();
        view.invokeOperation(op);
        return view.getShownForms().size() == shown ? null : view.getLastShownForm().getEntityId();
    }

    public static Object param(FormView view, String key) {
        // Reads a custom parameter of the most recently shown form, so a form must already have
        // been shown, as after a non-null opened.
        return view.getLastShownForm().getFormShowParameter().getCustomParams().get(key);
    }

    public static String last(FormView view) {
        List<String> texts = view.getMessages();
        // Returns null when nothing was posted, so a check compares against the reaction to the
        // latest operation only.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    public static void num(int expected, Object actual) {
        // Uses compareTo, so scale is ignored and 4 matches 4.00, which equals would reject. The
        // actual value must be a BigDecimal or the cast throws; its text becomes the failure
        // message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    public static List<Integer> column(FormView view, String entry, String field) {
        // Truncates each row's decimal to its int part. A row whose field is null throws
        // NullPointerException.
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getBigDecimal(field).intValue())
                .collect(Collectors.toList());
    }

    private static String tab(FormView view) {
        // Reports which tab the status tab container has active, which is how tests see the tab a
        // load or an operation selected.
        return ((Tab) view.getControl("status_tabap")).getCurrentTab();
    }

    @Test
    void f7ListsAreNarrowed() {
        // A purchase org filter must leave out this non-purchasing org and keep only the bill's
        // org, which bill saves with fispurchase true.
        save("bos_org", "fispurchase", false);
        long standard = save("bd_suppliergroupstandard").getLong("id");
        DynamicObject base = save("bd_measureunits");
        DynamicObject box = save("bd_measureunits");
        DynamicObject pack = save("bd_measureunits");
        DynamicObject material = save("bd_material", "baseunit", base);
        // The base unit, a unit converting to it (box) and a multi-unit of the material (pack) are
        // expected in the unit F7 filter as base, box, base, pack.
        save("bd_measureunitconv", "srcmuid", box, "desmuid", base);
        save("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", pack);
        // The row is given the material before the bill is saved, so the unit F7 on row 0 filters
        // by that material's units.
        DynamicObject bill = bill("A", null, with());
        set(bill.getDynamicObjectCollection("materialentry").get(0), "material", material);
        FormView view = open(save(bill));

        // The header field org is opened with row -1, and the entry fields with row 0.
        assertEquals(Collections.singletonList(bill.getLong("org_id")), filter(view.openF7("org", -1)));
        assertEquals((Object) standard, view.openF7("entrysupplier", 0).getCustomParam("groupStandard"));
        ListShowParameter units = view.openF7("unit", 0);
        // The unit F7 is single select and lists only the ids gathered from the material's units.
        assertFalse(units.isMultiSelect());
        assertEquals(Arrays.asList(base.getLong("id"), box.getLong("id"), base.getLong("id"), pack.getLong("id")),
                filter(units));
    }

    private static Object filter(ListShowParameter list) {
        // Takes the first QFilter only, so these checks rely on the narrowing filter being first
        // in the list.
        return list.getListFilterParameter().getQFilters().get(0).getValue();
    }

    @Test
    void aLoadedBillShowsStatusTaxTypesAndRate() {
        // The org's exchange rate table and the confirm parameter set to Y are what the loaded
        // bill is expected to show as exchtype and the supentrywinstatus column.
        DynamicObject table = save("bd_exratetable");
        save("pur_updateparamconfig", "paramkey", "souBidBillCfmParam", "paramvalue", "Y");
        // The create time of 1000 ms after the epoch is expected to reappear as ratedate.
        DynamicObject bill = bill("C", "C", with("createtime", new Date(1000L)));
        save(bill.getDynamicObject("org"), "exratetable", table.getPkValue());
        set(bill.getDynamicObjectCollection("materialentry").get(0), "prbillid", "77");
        // A second bill, still in bid status A with an enroll date long past, is expected to read
        // bid status B after the first bill is opened.
        DynamicObject enrolling = bill("C", "A", with("enrolldate", new Date(1000L)));

        FormView view = open(save(bill));

        // Bid status C selects ctab and keeps gtab and htab hidden. The org and tax type are
        // locked.
        assertEquals("ctab", tab(view));
        assertFalse(view.isVisible("gtab") || view.isVisible("htab"));
        // Two tax type choices are offered without an enabled pbd_apiconfig record; after one is
        // saved, reopening offers three.
        assertEquals(2, ((ComboEdit) view.getControl("taxtype")).getComboItems().size());
        assertTrue(view.isVisible("supentrywinstatus"));
        assertEquals(table.getLong("id"), view.getModel().getDataEntity().getLong("exchtype_id"));
        assertEquals(new Date(1000L), view.getModel().getValue("ratedate"));
        assertFalse(view.isEnable("org") || view.isEnable("taxtype"));
        assertEquals("B", reload(enrolling).getString("bidstatus"));
        // Filling fields on load must not mark the model as changed, or closing the form would
        // prompt to save.
        assertFalse(view.getModel().getDataChanged());
        save("pbd_apiconfig", "number", "EAS", "enable", true);
        assertEquals(3, ((ComboEdit) open(bill).getControl("taxtype")).getComboItems().size());
    }

    @Test
    void aNewBillGetsDefaultsAndIsStampedOnSave() {
        // The current user is an operator in group 5, and a new bill is expected to store both on
        // save.
        long operator = save("bd_operator", "operator", RequestContext.get().getCurrUserId(), "operatorgrpid", 5L).getLong("id");
        save("pur_updateparamconfig", "paramkey", "souBidBillCfmParam", "paramvalue", "Y");

        // A null pk opens a new bill. Saving it stamps the creator and create time and copies the
        // Y parameter into soubidbillcfmparam.
        FormView view = open(null);
        view.invokeOperation("save");

        DynamicObject saved = reload(view.getModel().getDataEntity());
        assertEquals(operator, saved.getLong("operator_id"));
        assertEquals(5L, saved.getLong("operatorgroup"));
        assertTrue(saved.getBoolean("soubidbillcfmparam"));
        assertEquals(RequestContext.get().getUserId(), saved.getString("creator_id"));
        assertTrue(saved.getDate("createtime") != null);
    }

    @Test
    void theHallOpensForAnAuditedBillOnly() {
        // Only a bill in billstatus C opens sou_bidhall, passing its pk as bidBillId. A bill in A
        // shows nothing and posts a refusal.
        DynamicObject bill = bill("C", "C", with());
        FormView view = open(bill);
        assertEquals("sou_bidhall", opened(view, "bidhall"));
        assertEquals(bill.getPkValue(), param(view, "bidBillId"));
        view = open(bill("A", "C", with()));
        assertNull(opened(view, "bidhall"));
        assertEquals("审核状态的竞价发布单才能进入竞价大厅。", last(view));
    }

    @Test
    void statusOperationsActivateTheStatusTab() {
        // audit is expected to select atab, and unaudit to return to the tab named tab.
        FormView view = open(bill("A", "A", with()));
        view.invokeOperation("audit");
        assertEquals("atab", tab(view));
        view.invokeOperation("unaudit");
        assertEquals("tab", tab(view));
    }

    @Test
    void reviewDepositsAndTerminationCheckTheBill() {
        // Each case holds a bill, the operation, and either the form id expected or the leading
        // text of the message expected. A null third entry means no form and no message. Statuses
        // after with(...) add supplier rows: the sou_qualify case has suppliers in C and B, while
        // the case with only C is refused.
        Object[][] cases = {
            {bill("C", "B", with("checktype", "3")), "supaudit", "资格免审"},
            {bill("C", "A", with("checktype", "1")), "supaudit", "不是报名截止"},
            {bill("C", "A", with("checktype", "2")), "supaudit", "资格后审"},
            {bill("C", "B", with("checktype", "1")), "supaudit", "无供应商报名"},
            {bill("C", "C", with("checktype", "2"), "C"), "supaudit", "没有可资审的供应商"},
            {bill("C", "C", with("checktype", "2"), "C", "B"), "supaudit", "sou_qualify"},
            {bill("C", "A", with("cashdeposit", 10)), "bidcash", "请在供应商报名以后"},
            {bill("C", "C", with("cashdeposit", 10), "B"), "bidcash", "不是报名中"},
            {bill("C", "H", with(), "C"), "bidcash", "保证金为零，无须收"},
            {bill("C", "H", with("cashdeposit", 10), "B"), "bidcash", "供应商当前状态不是资审通过"},
            {bill("C", "H", with("cashdeposit", 10), "C"), "bidcash", "sou_rcvdeposit"},
            {bill("C", "E", with()), "returncash", "保证金为零，无须退"},
            {bill("C", "H", with("cashdeposit", 10)), "returncash", "未定标或流标"},
            {bill("C", "E", with("cashdeposit", 10)), "returncash", "sou_retdeposit"},
            {bill("C", "G", with()), "terminate", null},
            {bill("C", "C", with()), "terminate", "sou_exception"}};
        for (Object[] c : cases) {
            FormView view = open((DynamicObject) c[0]);
            String form = opened(view, (String) c[1]);
            // A shown form takes precedence; the last message is used only when nothing opened.
            String got = form != null ? form : last(view);
            // startsWith lets a case give only the message's first words. The failure text names
            // the operation and what came back.
            assertTrue(c[2] == null ? got == null : got.startsWith((String) c[2]), c[1] + ": " + got);
            // Every form a case opens must carry the case's bill pk as bidBillId.
            assertTrue(form == null || ((DynamicObject) c[0]).getPkValue().equals(param(view, "bidBillId")));
        }
    }

    @Test
    void awardingOpensTheToolOrTheAward() {
        // In bid status D, dowin opens sou_bidtool with the pk under bidbillid (lower case) and
        // takes one lock. While that lock stands, dowin from a second view opens nothing.
        DynamicObject bill = bill("C", "D", with());
        FormView view = open(bill);
        assertEquals("sou_bidtool", opened(view, "dowin"));
        assertEquals(bill.getPkValue(), param(view, "bidbillid"));
        assertEquals(1, Store.get().locks.size());
        assertNull(opened(open(bill), "dowin"));

        // Once an award in billstatus B exists, dowin asks whether to open it, and Yes shows that
        // award. After the award is saved at C, dowin only reports it.
        DynamicObject award = save("sou_bidaward", "sourcebillid", bill.getPkValue(), "billno", "DB-1", "billstatus", "B");
        view = open(bill);
        view.invokeOperation("dowin");
        assertEquals("该竞价单的定标单DB-1已提交，是否打开？", last(view));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(award.getPkValue(), view.getLastShownForm().getModel().getDataEntity().getPkValue());
        save(award, "billstatus", "C");
        view.invokeOperation("dowin");
        assertEquals("该竞价单的定标单DB-1已审核。", last(view));
    }

    @Test
    void theResultOpensTheAward() {
        // Without an award, winresult posts a not-found message. Once an award names the bill as
        // sourcebillid, the same view opens it.
        DynamicObject bill = bill("C", "E", with());
        FormView view = open(bill);
        assertNull(opened(view, "winresult"));
        assertEquals("竞价定标单不存在。", last(view));
        DynamicObject award = save("sou_bidaward", "sourcebillid", bill.getPkValue());
        assertEquals("sou_bidaward", opened(view, "winresult"));
        assertEquals(award.getPkValue(), view.getLastShownForm().getModel().getDataEntity().getPkValue());
    }

    @Test
    void aCopyStartsWithoutBiddingData() {
        // The source carries bidding data — a pause time, a bid amount, pushnotice 1, a winning
        // price, a quote row and a supplier row — which a copy must drop or reset.
        DynamicObject bill = bill("A", "A", with("pausetime", new Date(), "bidamount", 10, "pushnotice", 1,
                "quotationtrend", "3"), "B");
        set(bill.getDynamicObjectCollection("materialentry").get(0), "winprice", 1);
        set(bill.getDynamicObjectCollection("quoentry").addNew(), "quoteamount", 10);
        // Opened with iscopy, the form is expected to hold a copy of the stored bill rather than
        // the bill itself.
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_bidbill");
        param.setPkId(save(bill).getPkValue());
        param.setCustomParam("iscopy", true);

        FormView copied = FormHost.open(param);
        DynamicObject copy = copied.getModel().getDataEntity();

        assertTrue(copy.getDynamicObjectCollection("quoentry").isEmpty() && copy.getDynamicObjectCollection("supquoentry").isEmpty());
        assertNull(copy.get("pausetime"));
        assertNull(copy.get("bidamount"));
        assertEquals(0, copy.getInt("pushnotice"));
        assertNull(copy.getDynamicObjectCollection("materialentry").get(0).get("winprice"));
        assertTrue(copy.getDynamicObjectCollection("materialentry").get(0).getBoolean("islarge"));
        // The copy operation on an already opened bill is checked separately and must also clear
        // the supplier rows.
        FormView view = open(bill);
        view.invokeOperation("copy");
        assertTrue(view.getModel().getEntryEntity("supquoentry").isEmpty());
        assertTrue(copied.invokeOperation("save").isSuccess() && view.invokeOperation("save").isSuccess());
        // The source plus two saved copies gives three bills, a count that holds only because
        // Store is reset before each test.
        assertEquals(3, Store.get().all("sou_bidbill").size());
        // The stored source keeps its one supplier row and pushnotice 1, so the sum is 2. Copying
        // must not write back to the source.
        assertEquals(2, reload(bill).getDynamicObjectCollection("supquoentry").size() + reload(bill).getInt("pushnotice"));
    }

    @Test
    void rowsAndQuoteModeKeepTotalsAndLargeFlag() {
        FormView view = open(bill("A", "A", with()));
        // After a second row is added, trend 3 with quote mode 2 is expected to flag every row
        // islarge and set maxamount to the 100 total.
        view.getModel().createNewEntryRow("materialentry");
        view.setValue("quotationtrend", "3");
        view.setValue("quotemode", "2");
        assertTrue(view.getModel().getEntryEntity("materialentry").stream().allMatch(r -> r.getBoolean("islarge")));
        num(100, view.getModel().getValue("maxamount"));

        // Deleting seeded row 0, which carries the 100 tax amount, drops sumtaxamount to 0. The
        // added row moves to index 0, and qty 4 there plus insertentry gives sumqty 4.
        view.getModel().deleteEntryRow("materialentry", 0);
        num(0, view.getModel().getValue("sumtaxamount"));
        view.getModel().setValue("qty", 4, 0);
        view.invokeOperation("insertentry");
        num(4, view.getModel().getDataEntity().get("sumqty"));
    }

    @Test
    void quantityMaterialAndUnitConvertBasicQty() {
        // Box converts to base at 12 over 1 and is the material's purchase unit. Base allows no
        // decimals.
        DynamicObject base = save("bd_measureunits", "precision", 0);
        DynamicObject box = save("bd_measureunits", "precision", 1);
        DynamicObject material = save("bd_material", "baseunit", base, "purchaseunit", box, "name", "Steel");
        save("bd_measureunitconv", "srcmuid", box.getPkValue(), "desmuid", base.getPkValue(), "numerator", 12,
                "denominator", 1, "materialid", 0L);
        FormView view = open(bill("A", "A", with()));

        // Choosing the material is expected to switch row 0 to box and fill its name. The seeded
        // qty 10 times 12 gives basicqty 120, and qty 2 gives 24.
        view.getModel().setValue("material", material.getPkValue(), 0);
        assertEquals("Steel", view.getModel().getValue("materialnametext", 0));
        num(120, view.getModel().getValue("basicqty", 0));
        view.getModel().setValue("qty", 2, 0);
        num(24, view.getModel().getValue("basicqty", 0));
        // Entering 2.36 and then switching to base, whose precision is 0, rounds qty to 2. With
        // base as the unit, basicqty equals qty.
        view.getModel().setValue("qty", new BigDecimal("2.36"), 0);
        view.getModel().setValue("unit", base.getPkValue(), 0);
        num(2, view.getModel().getValue("qty", 0));
        num(2, view.getModel().getValue("basicqty", 0));
    }

    @Test
    void headerChangesFillAndCheckData() {
        // reducetype A and two supplier rows, both in status B, with different suppliers.
        DynamicObject bill = bill("A", "A", with("reducetype", "A"), "B", "B");
        FormView view = open(bill);

        // Copying row 0's supplier into row 1 is refused and row 1 is cleared, so suppliers stay
        // unique across rows.
        view.getModel().setValue("entrysupplier", view.getModel().getValue("entrysupplier", 0), 1);
        assertEquals("不允许有相同的供应商录入。", last(view));
        assertNull(view.getModel().getValue("entrysupplier", 1));
        // A supplier contact fills supphone from its phone, and a person fills operatorgroup with
        // group 9.
        view.setValue("supcontacter", save("bd_supplieruser", "phone", "123").getPkValue());
        assertEquals("123", view.getModel().getValue("supphone"));
        view.setValue("person", save("pur_bizperson", "operatorgrpid", 9L).getPkValue());
        assertEquals(9L, view.getModel().getValue("operatorgroup"));
        // With reducetype A, a reduction of exactly 100 percent is refused and reset to 0.
        view.setValue("reducepct", 100);
        assertEquals("降价方式为按比例时，降价幅度不能等于100。", last(view));
        num(0, view.getModel().getValue("reducepct"));
        // Changing the business type clears every supplier row.
        view.setValue("biztype", "1");
        assertTrue(view.getModel().getEntryEntity("supquoentry").isEmpty());
    }

    @Test
    void taxTypeChangeAndDialogCallbacks() {
        // Row 0 gets tax price 10 before the save, so switching the tax type has prices to clear.
        DynamicObject bill = bill("A", "A", with());
        set(bill.getDynamicObjectCollection("materialentry").get(0), "taxprice", 10);
        FormView view = open(save(bill));
        // Switching to 2 posts one confirm. No restores 1; Yes keeps 2 and zeroes the row's tax
        // price and the header sum.
        view.setValue("taxtype", "2");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("1", view.getModel().getValue("taxtype"));
        assertEquals(1, view.getMessages("confirm").size());
        view.setValue("taxtype", "2");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2", view.getModel().getValue("taxtype"));
        num(0, view.getModel().getValue("taxprice", 0));
        num(0, view.getModel().getValue("sumtaxamount"));

        DynamicObject running = bill("C", "C", with());
        view = open(running);
        view.invokeOperation("terminate");
        save(running, "bidstatus", "I");
        view.getLastShownForm().close();
        assertEquals("I", view.getModel().getValue("bidstatus"));
        assertEquals("itab", tab(view));
    }

    @Test
    void trackingDownOpensTheTracker() {
        // With soubidbillcfmparam true and no award yet, trackdown still shows a form whose
        // permMsg carries the not-found message. After an award is saved, that form's param maps
        // sou_bidaward to the award id.
        DynamicObject awarded = bill("C", "E", with("soubidbillcfmparam", true));
        FormView view = open(awarded);
        view.invokeOperation("mytrackdown");
        assertEquals("竞价定标单不存在。", String.valueOf(param(view, "permMsg")));
        long award = save("sou_bidaward", "sourcebillid", awarded.getPkValue()).getLong("id");
        view.invokeOperation("mytrackdown");
        assertEquals(Collections.singletonMap("sou_bidaward", Collections.singleton(award)), param(view, "param"));

        // Without that flag, the tracker lists the bill's own id under sou_bidbillcfm and the
        // linked notice under sou_notice.
        DynamicObject bill = bill("C", "E", with());
        DynamicObject notice = notice(bill);
        view = open(bill);
        assertEquals("sou_lookuptracker", opened(view, "mytrackdown"));
        Map<?, ?> tracked = (Map<?, ?>) param(view, "param");
        assertEquals(Collections.singleton(bill.getLong("id")), tracked.get("sou_bidbillcfm"));
        assertEquals(Collections.singleton(notice.getLong("id")), tracked.get("sou_notice"));
        // A bill not in billstatus C shows no tracker and posts a message.
        view = open(bill("A", "A", with()));
        assertNull(opened(view, "mytrackdown"));
        assertEquals("当前竞价项目不是审核状态，无下游环节。", last(view));
    }

    @Test
    void importedRowsGetUnitsAndTotals() {
        // The material has only a base unit, so an imported row naming the material but no unit is
        // expected to take that unit.
        DynamicObject unit = save("bd_measureunits");
        DynamicObject material = save("bd_material", "baseunit", unit);
        FormView view = open(bill("A", "A", with()));
        JSONObject row = new JSONObject();
        row.put("material", new JSONObject(Collections.singletonMap("id", material.getPkValue())));
        row.put("qty", 3);
        row.put("taxprice", 5);

        // The import lands as row 1, after the seeded row 0. qty 3 times tax price 5 gives tax
        // amount 15, and the header sum is expected to be 15.
        view.importEntry("materialentry", Collections.singletonList(row), null);

        DynamicObject imported = view.getModel().getEntryEntity("materialentry").get(1);
        assertEquals(unit.getLong("id"), imported.getLong("unit_id"));
        num(15, imported.get("taxamount"));
        num(15, view.getModel().getDataEntity().get("sumtaxamount"));
    }
}
