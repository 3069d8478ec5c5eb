/*
 * Checks the bid bill list's operations against the state of the selected bills. Hall entry and
 * the date change need exactly one selected bill. Review, deposit and termination are driven by a
 * table of cases. Tracking down refuses mixed selections, and the order push waits for a rule
 * chosen in a dialog. Bills, notices and lookups come from static helpers shared with the bill
 * edit test. Each test starts from an empty store.
 */
package kd.scm.sou.formplugin.list;

import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SouBidBillListTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * With no arguments nothing is selected, which the one-bill checks rely on.
     */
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

    @Test
    void hallAndDateChangeNeedOneBill() {
        // With no selection the date change stops at a tip and opens no form.
        DynamicObject saved = bill("A", "A", with());
        ListView view = list();
        view.clickItem("toolbarap", "bidalertdate", "bidalertdate");
        assertEquals("有且只能选择一行分录操作。", last(view));
        assertTrue(view.getShownForms().isEmpty());
        // A bill saved with statuses "A" and "A" cannot enter the hall.
        view = list(saved);
        assertNull(opened(view, "bidhall"));
        assertEquals("审核状态的竞价发布单才能进入竞价大厅。", last(view));

        // The hall test uses its own list. view still points at the list of the saved bill, whose
        // date change dialog gets that bill's id as billid.
        assertEquals("sou_bidhall", opened(list(bill("C", "C", with("opendate", new Date()))), "bidhall"));
        view.clickItem("toolbarap", "bidalertdate", "bidalertdate");
        assertEquals("sou_bidalertdate", view.getLastShownForm().getEntityId());
        assertEquals(saved.getPkValue(), param(view, "billid"));
    }

    @Test
    void reviewDepositsAndTerminationCheckTheBill() {
        // Each case holds a bill, an operation and the start of either the form that opens or the
        // last message. For example, deposit collection opens sou_rcvdeposit only when the
        // bidder's state is "C".
        Object[][] cases = {
            {bill("C", "B", with("checktype", "3")), "supaudit", "资格免审"},
            {bill("C", "A", with("checktype", "2")), "supaudit", "资格后审"},
            {bill("C", "A", with("checktype", "1")), "supaudit", "不是报名截止"},
            {bill("C", "B", with("checktype", "1")), "supaudit", "无供应商报名"},
            {bill("C", "B", with("checktype", "1"), "C"), "supaudit", "没有可资审的供应商"},
            {bill("C", "B", with("checktype", "1"), "B"), "supaudit", "sou_qualify"},
            {bill("C", "H", with("cashdeposit", 10), "B"), "bidcash", "供应商当前状态不是资审通过"},
            {bill("C", "H", with("cashdeposit", 10), "C"), "bidcash", "sou_rcvdeposit"},
            {bill("C", "C", with("cashdeposit", 10)), "returncash", "未定标或流标"},
            {bill("C", "G", with("cashdeposit", 10)), "returncash", "sou_retdeposit"},
            {bill("C", "G", with()), "terminate", "已流标的项目"},
            {bill("C", "C", with()), "terminate", "sou_exception"}};
        for (Object[] c : cases) {
            ListView view = list((DynamicObject) c[0]);
            String form = opened(view, (String) c[1]);
            // opened yields null when no form appears, and the last message is checked instead.
            String got = form != null ? form : last(view);
            assertTrue(got.startsWith((String) c[2]), c[1] + ": " + got);
            // Whenever a form opens, its bidBillId must be the selected bill's key.
            assertTrue(form == null || ((DynamicObject) c[0]).getPkValue().equals(param(view, "bidBillId")));
        }
    }

    @Test
    void trackingDownOpensTheTracker() {
        DynamicObject withAward = bill("C", "E", with("soubidbillcfmparam", true));
        DynamicObject plain = bill("C", "E", with());
        DynamicObject saved = bill("A", "A", with());
        long award = save("sou_bidaward", "sourcebillid", withAward.getPkValue()).getLong("id");
        DynamicObject notice = notice(plain);

        // Tracking down refuses a selection that mixes bills with and without the award parameter.
        ListView view = list(withAward, plain);
        assertNull(opened(view, "mytrackdown"));
        assertEquals("不支持同时下查启用竞价定标参数和未启用竞价定标参数的数据，请重新选择数据。", last(view));
        // A bill with the award parameter tracks only to its bid award.
        assertEquals(Collections.singletonMap("sou_bidaward", Collections.singleton(award)), tracked(list(withAward)));
        // Without the parameter, the confirmation comes from the bill's own id and the notice from
        // notice(). The bill saved with statuses "A" and "A" adds nothing to the map.
        Map<?, ?> downstream = tracked(list(plain, saved));
        assertEquals(Collections.singleton(plain.getLong("id")), downstream.get("sou_bidbillcfm"));
        assertEquals(Collections.singleton(notice.getLong("id")), downstream.get("sou_notice"));
        view = list(saved);
        assertNull(opened(view, "mytrackdown"));
        assertEquals("当前竞价项目不是审核状态，无下游环节。", last(view));
    }

    /**
     * Fails unless the tracker opened, then returns the map of entity to ids passed to it.
     */
    private static Map<?, ?> tracked(ListView view) {
        assertEquals("sou_lookuptracker", opened(view, "mytrackdown"));
        return (Map<?, ?>) param(view, "param");
    }

    @Test
    void theChosenRulePushesToOrders() {
        DynamicObject enrolling = bill("C", "A", with("enrolldate", new Date(1000L)));
        save("botp_convertrule", "sourceentity", "sou_bidbill", "targetentity", "pur_order", "enable", "1", "number", "R1");
        ListView view = list(bill("C", "E", with()));
        // Opening the list has already moved the bill whose enrolldate has passed to bidstatus
        // "B".
        assertEquals("B", reload(enrolling).getString("bidstatus"));

        // toeasorder opens the rule list. Returning rule R1 with the pkstr it was given, then
        // closing it, runs push with ruleid R1 and reports success.
        view.invokeOperation("toeasorder");
        FormView rules = view.getLastShownForm();
        assertEquals("pur_botp_list", rules.getEntityId());
        Map<String, Object> choice = new HashMap<>();
        choice.put("rule", "R1");
        choice.put("pkstr", param(view, "pkstr"));
        rules.returnDataToParent(choice);
        rules.close();

        Map<String, Object> push = Store.get().operations.get(Store.get().operations.size() - 1);
        assertEquals("push", push.get("key"));
        assertEquals("R1", ((Map<?, ?>) push.get("option")).get("ruleid"));
        assertEquals("单据生成成功。", last(view));
    }
}
