/*
 * Checks the bid confirmation bill list: which bills and toolbar buttons it shows, the checks run
 * on the selection before each operation, and the dialogs, orders and trackers opened from a row.
 * Seed builds an unsaved confirmation bill for a quote mode. cfm() applies overrides and saves it.
 * ops() reads the operation keys recorded in the store, so tests can check that a blocked action
 * never reached its operation.
 */
package kd.scm.sou.formplugin.list;

import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.reload;
import static kd.scm.sou.formplugin.Seed.row;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.sou.formplugin.Seed;

class SouBidBillCfmListTest {
    private Seed seed;

    @BeforeEach
    void seed() {
        seed = new Seed();
    }

    /**
     * Overrides are applied before the save, so fields such as bidstatus or billstatus are already
     * stored when the list loads.
     */
    private DynamicObject cfm(String quotemode, Object... kv) {
        return save(set(seed.cfm(quotemode), kv));
    }

    static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("sou_bidbillcfm");
        return (ListView) FormHost.open(p);
    }

    /**
     * Opens a new list each time, so messages and shown forms from earlier lists never mix with
     * this one.
     */
    static ListView select(DynamicObject bill) {
        ListView list = open();
        list.selectRows(bill.getPkValue());
        return list;
    }

    /**
     * Operation keys in the order they ran, across every list opened in the test.
     */
    static List<String> ops() {
        return Store.get().operations.stream().map(o -> (String) o.get("key")).collect(Collectors.toList());
    }

    @Test
    void theListShowsAuditedConfirmationsAndTheButtonsOfTheIntegrations() {
        // With the EAS integration enabled, only the first bill is listed; billstatus "A" and the
        // award parameter each hide a bill. The order and supplier buttons show, while baritemap1
        // and the order trace button stay hidden.
        save(obj("pbd_apiconfig", "number", "EAS", "enable", true));
        DynamicObject shown = cfm("1");
        cfm("1", "billstatus", "A");
        cfm("1", "soubidbillcfmparam", true);
        ListView list = open();
        assertEquals(Collections.singletonList(shown.getPkValue()),
                list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertTrue(list.isVisible("toorder") && list.isVisible("bar_supplier"));
        assertFalse(list.isVisible("baritemap1") || list.isVisible("tbltraceorder"));
    }

    @Test
    void noticesAuditsAndDownstreamBillsAreCheckedOnTheSelection() {
        DynamicObject cfm = seed.cfm("1");
        set(cfm.getDynamicObjectCollection("entryentity2").get(2), "ipaddress", "1.1.1.1");
        ListView list = select(save(cfm));
        // With nothing selected, push1 and toeasorder each stop with their own tip, in call order.
        ListView none = open();
        none.invokeOperation("push1");
        none.clickItem("toolbarap", "toorder", "toeasorder");
        assertEquals(java.util.Arrays.asList("请选择一条数据。", "请选择要执行的数据。"), none.getMessages("tip"));
        // On the selected bill the result notice is refused on the project status, and the
        // supplier conversion is refused because JJ1 is not awarded or executed.
        list.invokeOperation("push1");
        assertTrue(list.getMessages("message").get(0).startsWith("项目状态不是"));
        list.clickItem("toolbarap", "bar_supplier", "tosupplier");
        assertEquals("单据[JJ1]不是已定标/已执行状态，不能生成转供应商。", list.getMessages("message").get(1));

        // bidaudit first asks for confirmation. No form is shown until the answer is Yes, and then
        // the bid confirm dialog opens.
        list.invokeOperation("bidaudit");
        assertTrue(list.getShownForms().isEmpty());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("sou_bidconfirm", list.getLastShownForm().getEntityId());

        // bidstatus "E" with the first supplier row at entry status "F" stops toeasorder at the
        // potential supplier check. No push operation is ever recorded.
        DynamicObject won = cfm("1", "bidstatus", "E");
        set(won.getDynamicObjectCollection("entryentity1").get(0), "supentrystatus", "F");
        ListView potential = select(save(won));
        potential.clickItem("toolbarap", "toorder", "toeasorder");
        assertEquals("潜在供应商校验", potential.getMessages("message").get(0));
        assertFalse(ops().contains("push"));
    }

    @Test
    void anAwardFromTheListTellsTheSuppliersConfirmsAndRefreshes() {
        // Quote mode "2" opens the per-entry confirm dialog. Confirming sends two messages, runs
        // the win, fail and confirm operations, and leaves no lock behind.
        save(obj("quo_bidbill", "billno", "JJ1", "name", "P1"));
        ListView list = select(cfm("2"));
        list.invokeOperation("bidaudit");
        FormView dialog = list.getLastShownForm();
        assertEquals("sou_bidconfirmbyentry", dialog.getEntityId());
        dialog.invokeOperation("confirm");
        assertEquals(2, Store.get().messages.size());
        assertTrue(ops().containsAll(java.util.Arrays.asList("sendmsgtowin", "sendmsgtofail", "bidauditconfirm")));
        assertTrue(Store.get().locks.isEmpty());

        // Quote mode "1" opens the whole-bill dialog, which holds one lock while open and releases
        // it when closed.
        ListView whole = select(cfm("1"));
        whole.invokeOperation("bidaudit");
        assertEquals(1, Store.get().locks.size());
        whole.getLastShownForm().close();
        assertTrue(Store.get().locks.isEmpty());
    }

    @Test
    void theBillsDialogsOrdersAndTrackersOpenFromTheSelectedRow() {
        ListView list = select(cfm("1"));
        list.invokeOperation("returncash");
        // With a deposit of zero, returning the deposit is refused with an error and opens
        // nothing.
        assertEquals("保证金为零，无须退保证金。", list.getMessages("error").get(0));
        list.invokeOperation("bidhall");
        assertEquals("sou_bidhall", list.getLastShownForm().getEntityId());
        list.invokeOperation("terminate");
        assertEquals("sou_exception", list.getLastShownForm().getEntityId());
        list.invokeOperation("traceorder");
        assertEquals("没有关联的下游订单。", list.getMessages("tip").get(0));
        list.invokeOperation("mytrackup");
        assertEquals("sou_lookuptracker", list.getLastShownForm().getEntityId());
        // A bill with bidstatus "G" may not be terminated.
        ListView ended = select(cfm("1", "bidstatus", "G"));
        ended.invokeOperation("terminate");
        assertTrue(ended.getMessages("error").get(0).startsWith("已流标的项目不允许"));

        DynamicObject cfm = cfm("1", "bidstatus", "E");
        ListView confirmed = select(cfm);
        // Ordering from a bill with bidstatus "E" moves it to "F".
        confirmed.invokeOperation("toeasorder");
        assertEquals("F", reload(cfm).getString("bidstatus"));
        DynamicObject order = obj("pur_order");
        // Links the new order's first row to entry 0 of the confirmation bill, so traceorder now
        // finds a downstream order and opens the tracker instead of the tip.
        Links.add(row(order, "billentry"), "billentry", new BFRowId("sou_bidbillcfm", (Long) cfm.getPkValue(), 0L));
        save(order);
        confirmed.invokeOperation("traceorder");
        assertEquals("sou_lookuptracker", confirmed.getLastShownForm().getEntityId());
    }

    @Test
    void pushingSkipsEndedBillsAndANoticePublishesTheResult() {
        // Turning on the souApplyBotp parameter shows the order trace button. Pushing a bill with
        // bidstatus "G" is then refused, naming JJ1.
        save(obj("pur_updateparamconfig", "paramkey", "souApplyBotp", "paramvalue", "Y"));
        ListView ended = select(cfm("1", "bidstatus", "G"));
        assertTrue(ended.isVisible("tbltraceorder"));
        ended.invokeOperation("push");
        assertEquals("存在已终止单据（编号：JJ1），请重新选择。", ended.getMessages("error").get(0));
        // With two enabled convert rules for sou_bidbillcfm, push cannot choose a rule by itself
        // and opens the rule switch dialog.
        for (String rule : new String[]{"R1", "R2"}) {
            save(obj("botp_convertrule", "number", rule, "sourceentity", "sou_bidbillcfm", "enable", "1"));
        }
        ListView list = select(cfm("1", "bidstatus", "E"));
        list.invokeOperation("push");
        assertEquals("pbd_botpswitch", list.getLastShownForm().getEntityId());
        list.invokeOperation("directnotice");
        // directnotice ends by running push2.
        assertEquals("push2", ops().get(ops().size() - 1));
    }
}
