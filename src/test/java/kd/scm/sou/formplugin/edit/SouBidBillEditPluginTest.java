package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidBillEditPluginTest {
    private DynamicObject org;

    @BeforeEach
    void reset() {
        Store.reset();
        org = save("bos_org", "name", "Org", "fispurchase", true);
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private DynamicObject bill(String billstatus, String bidstatus, Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("org", org);
        bill.set("curr", save("bd_currency", "amtprecision", 2));
        bill.set("billstatus", billstatus);
        bill.set("bidstatus", bidstatus);
        bill.set("quotemode", "1");
        bill.set("taxtype", "1");
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        row.set("qty", new BigDecimal("10"));
        row.set("taxamount", new BigDecimal("100"));
        bill.set("sumtaxamount", new BigDecimal("100"));
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject supplierRow(DynamicObject bill, String status) {
        DynamicObject row = bill.getDynamicObjectCollection("supquoentry").addNew();
        row.set("entrysupplier", save("bd_supplier"));
        row.set("supentrystatus", status);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return row;
    }

    static FormView open(DynamicObject bill) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_bidbill");
        param.setPkId(bill == null ? null : bill.getPkValue());
        return FormHost.open(param);
    }

    private static String tab(FormView view) {
        return ((Tab) view.getControl("status_tabap")).getCurrentTab();
    }

    private static String last(FormView view, String kind) {
        List<String> texts = view.getMessages(kind);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    private static String shown(FormView view) {
        return view.getLastShownForm() == null ? null : view.getLastShownForm().getEntityId();
    }

    @Test
    void theF7ListsOfferPurchaseOrgsGroupStandardsAndTheUnitsOfTheRowMaterial() {
        save("bos_org", "fispurchase", false);
        DynamicObject standard = save("bd_suppliergroupstandard");
        DynamicObject base = save("bd_measureunits");
        DynamicObject box = save("bd_measureunits");
        DynamicObject pack = save("bd_measureunits");
        DynamicObject material = save("bd_material", "baseunit", base);
        save("bd_measureunitconv", "srcmuid", box, "desmuid", base);
        save("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", pack);
        DynamicObject bill = bill("A", null);
        bill.getDynamicObjectCollection("materialentry").get(0).set("material", material);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView view = open(bill);

        assertEquals(Collections.singletonList(org.getLong("id")), filterValue(view.openF7("org", -1)));
        assertEquals((Object) standard.getLong("id"), view.openF7("entrysupplier", 0).getCustomParam("groupStandard"));
        ListShowParameter units = view.openF7("unit", 0);
        assertFalse(units.isMultiSelect());
        assertEquals(Arrays.asList(base.getLong("id"), box.getLong("id"), base.getLong("id"), pack.getLong("id")),
                filterValue(units));
    }

    private static Object filterValue(ListShowParameter list) {
        QFilter filter = list.getListFilterParameter().getQFilters().get(0);
        return filter.getValue();
    }

    @Test
    void aLoadedBillShowsItsStatusTabTaxTypesAndRateAndLocksWhatCameFromARequisition() {
        DynamicObject table = save("bd_exratetable");
        org.set("exratetable", table.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{org});
        save("pur_updateparamconfig", "paramkey", "souBidBillCfmParam", "paramvalue", "Y");
        Date created = new Date(1000000L);
        DynamicObject bill = bill("C", "C", "createtime", created);
        bill.getDynamicObjectCollection("materialentry").get(0).set("prbillid", "77");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject enrolling = bill("C", "A", "enrolldate", new Date(System.currentTimeMillis() - 60000L));

        FormView view = open(bill);

        assertEquals("ctab", tab(view));
        assertFalse(view.isVisible("gtab") || view.isVisible("htab"));
        assertEquals(2, ((ComboEdit) view.getControl("taxtype")).getComboItems().size());
        assertTrue(view.isVisible("supentrywinstatus"));
        assertEquals(table.getLong("id"), ((DynamicObject) view.getModel().getValue("exchtype")).getLong("id"));
        assertEquals(created, view.getModel().getValue("ratedate"));
        assertFalse(view.isEnable("org") || view.isEnable("taxtype"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(enrolling.getPkValue(), "sou_bidbill").getString("bidstatus"));
        assertFalse(view.getModel().getDataChanged());

        save("pbd_apiconfig", "number", "EAS", "enable", true);
        assertEquals(3, ((ComboEdit) open(bill).getControl("taxtype")).getComboItems().size());
    }

    @Test
    void aNewBillTakesTheUsersOperatorAndTheConfirmParameterAndIsStampedOnSave() {
        DynamicObject operator = save("bd_operator", "operator", RequestContext.get().getCurrUserId(), "operatorgrpid", 5L);
        save("pur_updateparamconfig", "paramkey", "souBidBillCfmParam", "paramvalue", "Y");

        FormView view = open(null);
        view.invokeOperation("save");

        DynamicObject saved = view.getModel().getDataEntity();
        assertEquals(operator.getLong("id"), saved.getLong("operator_id"));
        assertEquals(5L, saved.getLong("operatorgroup"));
        assertTrue(saved.getBoolean("soubidbillcfmparam"));
        assertEquals(RequestContext.get().getUserId(), saved.getString("creator_id"));
        assertTrue(saved.getDate("createtime") != null);
        assertTrue(BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "sou_bidbill") != null);
    }

    @Test
    void theHallOpensForAnAuditedBillOnly() {
        DynamicObject whole = bill("C", "C");
        DynamicObject saved = bill("A", "C");

        FormView view = open(whole);
        view.invokeOperation("bidhall");
        assertEquals("sou_bidhall", shown(view));
        assertEquals(whole.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("bidBillId"));
        FormView savedView = open(saved);
        savedView.invokeOperation("bidhall");
        assertEquals("审核状态的竞价发布单才能进入竞价大厅。", last(savedView, "error"));
        assertNull(shown(savedView));
    }

    @Test
    void statusOperationsActivateTheStatusTabAndTheDateChangeOpensItsDialog() {
        DynamicObject bill = bill("A", "A", "enrolldate", new Date(5000L), "skipregistration", true);
        FormView view = open(bill);

        view.invokeOperation("audit");
        assertEquals("atab", tab(view));
        view.invokeOperation("unaudit");
        assertEquals("tab", tab(view));
        view.invokeOperation("bidalertdate");
        FormView dialog = view.getLastShownForm();
        assertEquals("sou_bidalertdate", dialog.getEntityId());
        assertEquals(new Date(5000L), dialog.getModel().getValue("oldenrolldate"));
        assertFalse(dialog.isVisible("flexpanelap6"));
    }

    @Test
    void qualificationReviewFollowsTheCheckTypeAndNeedsASupplierToExamine() {
        String[][] refused = {{"3", "B", "资格免审，无须审查。"}, {"1", "A", "不是报名截止的竞价单不允许资审。"},
            {"2", "A", "资格后审只能在竞价中或评标中进行。"}, {"1", "B", "无供应商报名，不允许资审。"}};
        for (String[] c : refused) {
            FormView view = open(bill("C", c[1], "checktype", c[0]));
            view.invokeOperation("supaudit");
            assertEquals(c[2], last(view, "tip"));
        }
        DynamicObject bill = bill("C", "C", "checktype", "2");
        supplierRow(bill, "C");
        FormView view = open(bill);
        view.invokeOperation("supaudit");
        assertEquals("没有可资审的供应商，请检查参与供应商是否为待资审状态。", last(view, "tip"));

        supplierRow(bill, "B");
        view = open(bill);
        view.invokeOperation("supaudit");
        assertEquals("sou_qualify", shown(view));
        assertEquals(bill.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("bidBillId"));
    }

    @Test
    void depositsAreReceivedAfterExaminationAndReturnedAfterTheResult() {
        FormView view = open(bill("C", "A", "cashdeposit", BigDecimal.TEN));
        view.invokeOperation("bidcash");
        assertEquals("请在供应商报名以后再收保证金。", last(view, "tip"));
        DynamicObject bill = bill("C", "C", "cashdeposit", BigDecimal.TEN);
        supplierRow(bill, "B");
        view = open(bill);
        view.invokeOperation("bidcash");
        assertEquals("不是报名中，报名截止和已资审的竞价单不允许收保证金。", last(view, "tip"));
        bill = bill("C", "H");
        supplierRow(bill, "C");
        view = open(bill);
        view.invokeOperation("bidcash");
        assertEquals("保证金为零，无须收保证金。", last(view, "tip"));
        bill.set("cashdeposit", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        view = open(bill);
        view.invokeOperation("bidcash");
        assertEquals("sou_rcvdeposit", shown(view));

        view.invokeOperation("returncash");
        assertEquals("未定标或流标，无法退保证金。", last(view, "error"));
        view = open(bill("C", "E"));
        view.invokeOperation("returncash");
        assertEquals("保证金为零，无须退保证金。", last(view, "error"));
        view = open(bill("C", "E", "cashdeposit", BigDecimal.TEN));
        view.invokeOperation("returncash");
        assertEquals("sou_retdeposit", shown(view));
    }

    @Test
    void terminatingOpensTheExceptionDialogUnlessTheBidFailedAlready() {
        FormView view = open(bill("C", "C"));
        view.invokeOperation("terminate");
        assertEquals("sou_exception", shown(view));
        FormView failed = open(bill("C", "G"));
        failed.invokeOperation("terminate");
        assertNull(shown(failed));
    }

    @Test
    void awardingOpensTheToolUnderALockOrTheAwardByItsStatus() {
        DynamicObject bill = bill("C", "D");
        FormView view = open(bill);
        view.invokeOperation("dowin");
        assertEquals("sou_bidtool", shown(view));
        assertEquals(bill.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("bidbillid"));
        assertEquals(1, Store.get().locks.size());
        FormView again = open(bill);
        again.invokeOperation("dowin");
        assertEquals("该竞价发布单的定标助手正在被操作。", last(again, "tip"));

        DynamicObject award = save("sou_bidaward", "sourcebillid", bill.getPkValue(), "billno", "DB-1", "billstatus", "B");
        view = open(bill);
        view.invokeOperation("dowin");
        assertEquals("该竞价单的定标单DB-1已提交，是否打开？", last(view, "confirm"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(award.getPkValue(), view.getLastShownForm().getModel().getDataEntity().getPkValue());
        award.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{award});
        view.invokeOperation("dowin");
        assertEquals("该竞价单的定标单DB-1已审核。", last(view, "tip"));
    }

    @Test
    void theResultOpensTheAwardOrSaysThereIsNone() {
        DynamicObject bill = bill("C", "E");
        FormView view = open(bill);
        view.invokeOperation("winresult");
        assertEquals("竞价定标单不存在。", last(view, "error"));
        DynamicObject award = save("sou_bidaward", "sourcebillid", bill.getPkValue());
        view.invokeOperation("winresult");
        assertEquals("sou_bidaward", shown(view));
        assertEquals(award.getPkValue(), view.getLastShownForm().getModel().getDataEntity().getPkValue());
    }

    @Test
    void aCopyStartsWithoutBiddingData() {
        DynamicObject bill = bill("A", "A", "pausetime", new Date(), "bidamount", BigDecimal.TEN, "pushnotice", 1,
                "quotationtrend", "3");
        bill.getDynamicObjectCollection("materialentry").get(0).set("winprice", BigDecimal.ONE);
        bill.getDynamicObjectCollection("quoentry").addNew().set("quoteamount", BigDecimal.TEN);
        supplierRow(bill, "B");
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_bidbill");
        param.setPkId(bill.getPkValue());
        param.setCustomParam("iscopy", true);

        DynamicObject copy = FormHost.open(param).getModel().getDataEntity();

        assertTrue(copy.getDynamicObjectCollection("quoentry").isEmpty() && copy.getDynamicObjectCollection("supquoentry").isEmpty());
        assertNull(copy.get("pausetime"));
        assertNull(copy.get("bidamount"));
        assertEquals(0, copy.getInt("pushnotice"));
        DynamicObject row = copy.getDynamicObjectCollection("materialentry").get(0);
        assertNull(row.get("winprice"));
        assertTrue(row.getBoolean("islarge"));

        FormView view = open(bill);
        view.invokeOperation("copy");
        assertTrue(view.getModel().getEntryEntity("supquoentry").isEmpty());
    }

    @Test
    void rowsAndQuoteModeKeepTheTotalsAndTheLargeFlag() {
        FormView view = open(bill("A", "A"));
        view.getModel().createNewEntryRow("materialentry");
        view.setValue("quotationtrend", "3");
        view.setValue("quotemode", "2");
        assertTrue(view.getModel().getEntryEntity("materialentry").stream().allMatch(r -> r.getBoolean("islarge")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("maxamount")));

        view.getModel().deleteEntryRow("materialentry", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("sumtaxamount")));
        view.getModel().setValue("qty", new BigDecimal("4"), 0);
        view.invokeOperation("insertentry");
        assertEquals(0, new BigDecimal("4").compareTo(view.getModel().getDataEntity().getBigDecimal("sumqty")));
    }

    @Test
    void quantityMaterialAndUnitChangesConvertTheBasicQuantity() {
        DynamicObject base = save("bd_measureunits", "precision", 0);
        DynamicObject box = save("bd_measureunits", "precision", 1);
        DynamicObject material = save("bd_material", "baseunit", base, "purchaseunit", box, "name", "Steel");
        save("bd_measureunitconv", "srcmuid", box.getPkValue(), "desmuid", base.getPkValue(), "numerator", 12,
                "denominator", 1, "materialid", 0L);
        FormView view = open(bill("A", "A"));

        view.getModel().setValue("material", material.getPkValue(), 0);
        assertEquals("Steel", view.getModel().getValue("materialnametext", 0));
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) view.getModel().getValue("basicqty", 0)));
        view.getModel().setValue("qty", new BigDecimal("2"), 0);
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) view.getModel().getValue("basicqty", 0)));
        view.getModel().setValue("qty", new BigDecimal("2.36"), 0);
        view.getModel().setValue("unit", base.getPkValue(), 0);
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("qty", 0)));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("basicqty", 0)));
    }

    @Test
    void headerChangesKeepSuppliersUniqueAndFillContactAndGroupData() {
        DynamicObject bill = bill("A", "A", "reducetype", "A");
        DynamicObject twice = supplierRow(bill, "B").getDynamicObject("entrysupplier");
        supplierRow(bill, "B");
        FormView view = open(bill);

        view.getModel().setValue("entrysupplier", twice.getPkValue(), 1);
        assertEquals("不允许有相同的供应商录入。", last(view, "confirm"));
        assertNull(view.getModel().getValue("entrysupplier", 1));
        view.setValue("supcontacter", save("bd_supplieruser", "phone", "123", "email", "a@b").getPkValue());
        assertEquals("123", view.getModel().getValue("supphone"));
        view.setValue("person", save("pur_bizperson", "operatorgrpid", 9L).getPkValue());
        assertEquals(9L, view.getModel().getValue("operatorgroup"));
        view.setValue("reducepct", new BigDecimal("100"));
        assertEquals("降价方式为按比例时，降价幅度不能等于100。", last(view, "tip"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("reducepct")));
        view.setValue("biztype", "1");
        assertTrue(view.getModel().getEntryEntity("supquoentry").isEmpty());
    }

    @Test
    void changingTheTaxTypeClearsPricesOnYesAndRestoresItOnNo() {
        DynamicObject bill = bill("A", "A");
        bill.getDynamicObjectCollection("materialentry").get(0).set("taxprice", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView view = open(bill);

        view.setValue("taxtype", "2");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("1", view.getModel().getValue("taxtype"));
        assertTrue(view.getMessages("confirm").size() == 1);
        view.setValue("taxtype", "2");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2", view.getModel().getValue("taxtype"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("taxprice", 0)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("sumtaxamount")));

        DynamicObject running = bill("C", "C");
        view = open(running);
        view.invokeOperation("terminate");
        running.set("bidstatus", "I");
        SaveServiceHelper.save(new DynamicObject[]{running});
        view.getLastShownForm().close();
        assertEquals("I", view.getModel().getValue("bidstatus"));
        assertEquals("itab", tab(view));
    }

    @Test
    void trackingDownOpensTheTrackerWithWhatMayBeViewed() {
        DynamicObject award = bill("C", "E", "soubidbillcfmparam", true);
        FormView view = open(award);
        view.invokeOperation("mytrackdown");
        assertEquals("竞价定标单不存在。", String.valueOf((Object) view.getLastShownForm().getFormShowParameter().getCustomParam("permMsg")));
        DynamicObject target = save("sou_bidaward", "sourcebillid", award.getPkValue());
        view.invokeOperation("mytrackdown");
        assertEquals(Collections.singletonMap("sou_bidaward", Collections.singleton(target.getLong("id"))), param(view));

        DynamicObject bill = bill("C", "E");
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("sou_notice");
        Links.add(notice.getDynamicObjectCollection("entryentity").addNew(), "entryentity",
                new BFRowId("sou_bidbill", bill.getLong("id"), 0L));
        SaveServiceHelper.save(new DynamicObject[]{notice});
        view = open(bill);
        view.invokeOperation("mytrackdown");
        assertEquals("sou_lookuptracker", shown(view));
        assertEquals(Collections.singleton(bill.getLong("id")), param(view).get("sou_bidbillcfm"));
        assertEquals(Collections.singleton(notice.getLong("id")), param(view).get("sou_notice"));
        view = open(bill("A", "A"));
        view.invokeOperation("mytrackdown");
        assertEquals("当前竞价项目不是审核状态，无下游环节。", last(view, "error"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> param(FormView view) {
        return (Map<String, Object>) view.getLastShownForm().getFormShowParameter().getCustomParam("param");
    }

    @Test
    void importedRowsGetUnitsPricesAndTotals() {
        DynamicObject unit = save("bd_measureunits");
        DynamicObject material = save("bd_material", "baseunit", unit);
        FormView view = open(bill("A", "A"));
        JSONObject row = new JSONObject();
        row.put("material", new JSONObject(Collections.singletonMap("id", material.getPkValue())));
        row.put("qty", 3);
        row.put("taxprice", 5);

        view.importEntry("materialentry", Collections.singletonList(row), null);

        List<DynamicObject> rows = view.getModel().getEntryEntity("materialentry");
        assertEquals(unit.getLong("id"), rows.get(1).getLong("unit_id"));
        assertEquals(0, new BigDecimal("15").compareTo(rows.get(1).getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("15").compareTo(view.getModel().getDataEntity().getBigDecimal("sumtaxamount")));
    }
}
