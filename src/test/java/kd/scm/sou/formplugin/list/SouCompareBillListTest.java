/*
 * Checks the compare bill list: the trace upgrade job, the potential supplier and duplicate IP
 * checks, order and contract pushes through convert rules, and the trace and result notice checks.
 * Each test builds the compare tool fixture and saves a compare bill from it. It then changes
 * statuses or rules and reads back messages, the last shown form, recorded operations or the
 * reloaded bill.
 */
package kd.scm.sou.formplugin.list;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static kd.scm.sou.formplugin.edit.SouCompareBillEditTest.compareBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.sou.formplugin.CompareToolFixture;

class SouCompareBillListTest {
    private CompareToolFixture f;
    private DynamicObject bill;

    /**
     * Selects the given primary keys. With none given nothing is selected.
     */
    private ListView list(Object... selected) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("sou_compare");
        ListView view = (ListView) FormHost.open(param);
        view.selectRows(selected);
        return view;
    }

    /**
     * Reads a parameter of the form most recently opened from the view.
     */
    private static Object param(FormView view, String key) {
        return view.getLastShownForm().getFormShowParameter().getCustomParam(key);
    }

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
        bill = compareBill(f);
    }

    @Test
    void traceUpgradeRunsAsARealtimeJob() {
        set(bill.getDynamicObjectCollection("materialentry").get(0), "inquiryid", 0L, "inquiryentryid", 0L);
        save(bill);
        ListView view = list();
        view.clickItem("toolbarap", "upgradetrace", null);
        assertEquals("{\"报价单升级条数\":0,\"比价单升级条数\":1}", JobForm.getLastTask().getData());
        assertEquals(f.inquiry.getDynamicObjectCollection("materialentry").get(0).getLong("id"),
                BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_compare")
                        .getDynamicObjectCollection("materialentry").get(0).getLong("inquiryentryid"));
        assertEquals("[询价追溯字段数据升级任务已完成。]", view.getMessages("success").toString());
        ListView main = list();
        // A newly opened list picks up the finished job's notice, clears the task and shows the
        // end message.
        assertTrue(JobForm.clickNotice(main).isClearTask());
        assertEquals("[询价追溯字段数据升级任务已结束。]", main.getMessages("message").toString());
    }

    @Test
    void potentialSuppliersBlockOrdersAndSubmitAsks() {
        // Supplier B is set to the QZGYS status, and every quote row shares the same IP. Ordering
        // is then blocked with the potential supplier message.
        save(set(f.supB, "supplier_status", save(obj("bd_supplierstatus", "number", "QZGYS"))));
        for (DynamicObject q : bill.getDynamicObjectCollection("quoentry")) {
            q.set("ipaddress", "1.1.1.1");
        }
        save(bill);
        ListView view = list(bill.getPkValue());
        view.clickItem("toolbarap", "baritemap", "toeasorder");
        assertEquals("[潜在供应商校验]", view.getMessages("message").toString());
        view.clickItem("toolbarap", "tblsubmit", "submit");
        String no = bill.getString("billno");
        // Submit collects both problems into one confirmation, each line ending with the system
        // line separator. Answering Yes still submits the bill, to billstatus "B".
        assertEquals(no + "：物料分录第1行供应商为潜在供应商，不是正式供应商，后续无法下推单据。" + System.lineSeparator() + no
                + "：存在IP重复的供应商。" + System.lineSeparator(), view.getConfirmDetails().get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_compare").getString("billstatus"));
    }

    @Test
    void ordersOfAuditedBillsAtOnceOrAfterTheRuleChoice() {
        // The order button shows only while the EAS integration is disabled.
        assertTrue(list().isVisible("baritemap"));
        save(obj("pbd_apiconfig", "number", "EAS", "enable", true));
        assertFalse(list().isVisible("baritemap"));
        ListView view = list(bill.getPkValue());
        view.invokeOperation("toeasorder");
        assertEquals("[所选的单据存在非审核数据，请重新选择。]", view.getMessages("message").toString());
        save(set(bill, "billstatus", "C"));
        view = list(bill.getPkValue());
        // With no convert rule yet, ordering an audited bill succeeds at once. After two rules are
        // saved, the next order asks for a rule, which is why two success messages appear.
        view.invokeOperation("toeasorder");
        for (String rule : new String[]{"R1", "R2"}) {
            save(obj("botp_convertrule", "number", rule, "sourceentity", "sou_compare", "targetentity", "pur_order", "enable", "1"));
        }
        view.invokeOperation("toeasorder");
        assertEquals("pur_botp_list 2", view.getLastShownForm().getEntityId() + " " + ((List<?>) param(view, "rules")).size());
        view.getLastShownForm().returnDataToParent(Collections.singletonMap("rule", "R1"));
        view.getLastShownForm().close();
        assertEquals("R1", ((Map<?, ?>) Store.get().operations.get(Store.get().operations.size() - 1).get("option")).get("ruleid"));
        assertEquals("[单据生成成功。, 单据生成成功。]", view.getMessages("message").toString());
    }

    @Test
    void tracesAndTheResultNoticeCheck() {
        // With no selection, tracking up and push1 both stop with a tip, and push1 reports
        // failure.
        ListView none = list();
        none.invokeOperation("mytrackup");
        assertFalse(none.invokeOperation("push1").isSuccess());
        assertEquals("[请选择要执行的数据。, 请选择一条数据。]", none.getMessages("tip").toString());
        ListView view = list(bill.getPkValue());
        view.invokeOperation("traceorder");
        assertEquals("[没有关联的下游订单。]", view.getMessages("tip").toString());
        view.invokeOperation("mytrackup");
        Map<?, ?> tracked = (Map<?, ?>) param(view, "param");
        // Tracking up lists both source quotes and the inquiry.
        assertEquals(new HashSet<>(Arrays.asList(f.quoteA.getPkValue(), f.quoteB.getPkValue())), tracked.get("sou_quote"));
        assertEquals(Collections.singleton(f.inquiry.getPkValue()), tracked.get("sou_inquiry"));
        // The result notice is refused until the linked inquiry's bizstatus is "C".
        assertFalse(view.invokeOperation("push2").isSuccess());
        assertEquals("[比价单关联的询价单项目状态不是已定标，不能发布结果公告。]", view.getMessages("message").toString());
        save(set(f.inquiry, "bizstatus", "C"));
        assertTrue(view.invokeOperation("push1").isSuccess());
    }

    @Test
    void botpPushOfListedBills() {
        // The order trace button shows only once souApplyBotp is "Y".
        assertFalse(list().isVisible("tbltraceorder"));
        save(obj("pur_updateparamconfig", "paramkey", "souApplyBotp", "paramvalue", "Y"));
        ListView view = list(bill.getPkValue());
        assertTrue(view.isVisible("tbltraceorder"));
        assertFalse(view.invokeOperation("push").isSuccess());
        assertEquals("您所选择的单据，单据状态不是“已审核”，请重新选择。", view.getMessages("error").get(0));
        save(set(bill, "billstatus", "C"));
        // One order rule and two contract rules sharing the number conm_purcontract. pushcontract
        // offers only the contract rules in the switch dialog.
        for (String target : new String[]{"pur_order", "conm_purcontract", "conm_purcontract"}) {
            save(obj("botp_convertrule", "number", target, "sourceentity", "sou_compare", "targetentity", target, "enable", "1"));
        }
        view = list(bill.getPkValue());
        assertFalse(view.invokeOperation("pushcontract").isSuccess());
        assertEquals("pbd_botpswitch [\"conm_purcontract\",\"conm_purcontract\"]", view.getLastShownForm().getEntityId() + " "
                + param(view, "rules"));
        // Once the inquiry's bizstatus is "E", push is refused and the error names the compare
        // bill's number.
        save(set(f.inquiry, "bizstatus", "E"));
        assertFalse(view.invokeOperation("push").isSuccess());
        assertEquals("存在询价单已终止单据（编码：" + bill.getString("billno") + "），请重新选择。", view.getMessages("error").get(0));
    }
}
