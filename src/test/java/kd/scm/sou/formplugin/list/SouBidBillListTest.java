package kd.scm.sou.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.FormHost;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidBillListTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A whole-bill bid bill; supplier statuses add enrolled suppliers. */
    private static DynamicObject bill(String billstatus, String bidstatus, Object[] values, String... supplierStatuses) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("billstatus", billstatus);
        bill.set("bidstatus", bidstatus);
        bill.set("quotemode", "1");
        bill.set("org", save("bos_org", "name", "Org"));
        bill.set("curr", save("bd_currency", "amtprecision", 2));
        bill.set("sumtaxamount", BigDecimal.ZERO);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        for (String status : supplierStatuses) {
            bill.getDynamicObjectCollection("supquoentry").addNew().set("supentrystatus", status);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static Object[] with(Object... values) {
        return values;
    }

    private static ListView list(DynamicObject... selected) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("sou_bidbill");
        ListView view = (ListView) FormHost.open(param);
        Object[] pks = new Object[selected.length];
        for (int i = 0; i < selected.length; i++) {
            pks[i] = selected[i].getPkValue();
        }
        view.selectRows(pks);
        return view;
    }

    private static String opened(FormView view, String op) {
        int before = view.getShownForms().size();
        view.invokeOperation(op);
        return view.getShownForms().size() == before ? null : view.getLastShownForm().getEntityId();
    }

    private static String last(FormView view, String kind) {
        List<String> texts = view.getMessages(kind);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    @Test
    void theHallAndTheDateChangeOpenForOneSelectedBillTheHallOnlyWhenAudited() {
        DynamicObject audited = bill("C", "C", with("bidtime", 30, "opendate", new Date()));
        DynamicObject saved = bill("A", "A", with());

        ListView none = list();
        none.clickItem("toolbarap", "bidalertdate", "bidalertdate");
        assertEquals("有且只能选择一行分录操作。", last(none, "message"));
        assertTrue(none.getShownForms().isEmpty());
        assertNull(opened(list(saved), "bidhall"));
        ListView view = list(saved);
        view.invokeOperation("bidhall");
        assertEquals("审核状态的竞价发布单才能进入竞价大厅。", last(view, "error"));

        assertEquals("sou_bidhall", opened(list(audited), "bidhall"));
        view = list(saved);
        view.clickItem("toolbarap", "bidalertdate", "bidalertdate");
        assertEquals("sou_bidalertdate", view.getLastShownForm().getEntityId());
        assertEquals(saved.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("billid"));
    }

    @Test
    void reviewDepositsAndTerminationCheckTheSelectedBillFirst() {
        Object[][] cases = {
            {bill("C", "B", with("checktype", "3")), "supaudit", "资格免审，无须审查。", null},
            {bill("C", "A", with("checktype", "2")), "supaudit", "资格后审只能在“竞价中”或“评标中”进行。", null},
            {bill("C", "A", with("checktype", "1")), "supaudit", "不是报名截止的竞价单不允许资审。", null},
            {bill("C", "B", with("checktype", "1")), "supaudit", "无供应商报名，不允许资审。", null},
            {bill("C", "B", with("checktype", "1"), "C"), "supaudit", "没有可资审的供应商，请检查参与供应商是否为待资审状态。", null},
            {bill("C", "B", with("checktype", "1"), "B"), "supaudit", null, "sou_qualify"},
            {bill("C", "A", with()), "bidcash", "请在供应商报名以后再收保证金。", null},
            {bill("C", "C", with(), "C"), "bidcash", "不是报名中，报名截止和已资审的竞价单不允许收保证金。", null},
            {bill("C", "H", with(), "C"), "bidcash", "保证金为零，无须收保证金。", null},
            {bill("C", "H", with("cashdeposit", BigDecimal.TEN), "B"), "bidcash", "供应商当前状态不是资审通过，无法收保证金。", null},
            {bill("C", "H", with("cashdeposit", BigDecimal.TEN), "C"), "bidcash", null, "sou_rcvdeposit"},
            {bill("C", "E", with()), "returncash", "保证金为零，无须退保证金。", null},
            {bill("C", "C", with("cashdeposit", BigDecimal.TEN)), "returncash", "未定标或流标，无法退保证金。", null},
            {bill("C", "G", with("cashdeposit", BigDecimal.TEN)), "returncash", null, "sou_retdeposit"},
            {bill("C", "G", with()), "terminate", "已流标的项目不允许再暂停、提前结束、项目流标。", null},
            {bill("C", "C", with()), "terminate", null, "sou_exception"}};
        for (Object[] c : cases) {
            ListView view = list((DynamicObject) c[0]);
            assertEquals(c[3], opened(view, (String) c[1]), (String) c[1]);
            if (c[2] != null) {
                assertTrue(view.getMessages().contains(c[2]), (String) c[2]);
            }
        }
    }

    @Test
    void trackingDownOpensTheTrackerForBillsOfOneKind() {
        DynamicObject withAward = bill("C", "E", with("soubidbillcfmparam", true));
        DynamicObject plain = bill("C", "E", with());
        DynamicObject saved = bill("A", "A", with());
        DynamicObject award = save("sou_bidaward", "sourcebillid", withAward.getPkValue());
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("sou_notice");
        Links.add(notice.getDynamicObjectCollection("entryentity").addNew(), "entryentity",
                new BFRowId("sou_bidbill", plain.getLong("id"), 0L));
        SaveServiceHelper.save(new DynamicObject[]{notice});

        ListView view = list(withAward, plain);
        view.invokeOperation("mytrackdown");
        assertEquals("不支持同时下查启用竞价定标参数和未启用竞价定标参数的数据，请重新选择数据。", last(view, "tip"));
        assertEquals(Collections.singletonMap("sou_bidaward", Collections.singleton(award.getLong("id"))),
                tracked(list(withAward)));
        Map<String, Object> downstream = tracked(list(plain, saved));
        assertEquals(Collections.singleton(plain.getLong("id")), downstream.get("sou_bidbillcfm"));
        assertEquals(Collections.singleton(notice.getLong("id")), downstream.get("sou_notice"));
        view = list(saved);
        view.invokeOperation("mytrackdown");
        assertEquals("当前竞价项目不是审核状态，无下游环节。", last(view, "error"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tracked(ListView view) {
        assertEquals("sou_lookuptracker", opened(view, "mytrackdown"));
        return (Map<String, Object>) view.getLastShownForm().getFormShowParameter().getCustomParam("param");
    }

    @Test
    void theChosenRulePushesTheSelectedBillsToOrdersAndBindingMovesStatuses() {
        DynamicObject bill = bill("C", "E", with());
        DynamicObject enrolling = bill("C", "A", with("enrolldate", new Date(System.currentTimeMillis() - 60000L)));
        save("botp_convertrule", "sourceentity", "sou_bidbill", "targetentity", "pur_order", "enable", "1",
                "number", "R1", "name", "to order");
        ListView view = list(bill);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(enrolling.getPkValue(), "sou_bidbill").getString("bidstatus"));

        ((SouBidBillList) view.getPlugins().get(0)).toOrder();
        FormView rules = view.getLastShownForm();
        assertEquals("pur_botp_list", rules.getEntityId());
        Map<String, Object> choice = new HashMap<>();
        choice.put("rule", "R1");
        choice.put("pkstr", rules.getFormShowParameter().getCustomParam("pkstr"));
        rules.returnDataToParent(choice);
        rules.close();

        Map<String, Object> push = Store.get().operations.get(Store.get().operations.size() - 1);
        assertEquals("push", push.get("key"));
        assertEquals("R1", ((Map<?, ?>) push.get("option")).get("ruleid"));
        assertEquals("单据生成成功。", view.getMessages("message").get(0));
    }
}
