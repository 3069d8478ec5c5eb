/*
 * Tests the bid confirmation bill: which integration buttons and status tab it shows, and how its
 * actions check bid status before they open dialogs, push to downstream bills or send messages.
 * Each test builds a fresh Seed. cfm saves a bill in the given quote mode with extra fields, open
 * shows it by primary key, and op reduces a recorded operation to key@entity. Assertions read the
 * shared store's operations, messages and locks.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.ago;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.reload;
import static kd.scm.sou.formplugin.Seed.row;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.Seed;

class SouBidBillCfmEditTest {
    private Seed seed;

    @BeforeEach
    void seed() {
        seed = new Seed();
    }

    /**
     * Opens the bill by primary key, so it must be saved before it is passed in.
     */
    static FormView open(DynamicObject cfm) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sou_bidbillcfm");
        p.setPkId(cfm.getPkValue());
        return FormHost.open(p);
    }

    private DynamicObject cfm(String quotemode, Object... kv) {
        return save(set(seed.cfm(quotemode), kv));
    }

    /**
     * Reduces an operation record to key@entity; for example, push on this bill gives
     * push@sou_bidbillcfm.
     */
    static Object op(Map<String, Object> o) {
        return o.get("key") + "@" + o.get("entity");
    }

    @Test
    void theBillShowsTheButtonsOfTheConfiguredIntegrationsAndItsStatusTab() {
        // The two enabled integration configs decide the buttons: order and supplier show, while
        // contract, item and trace-order stay hidden.
        save(obj("pbd_apiconfig", "number", "EAS", "enable", true));
        save(obj("pbd_apiconfig", "number", "XKSCM", "enable", true));
        // A bid bill with bidstatus C, opendate ago(60) and bidtime 30 is expected to move to D
        // just from opening the confirmation bill.
        DynamicObject running = save(obj("sou_bidbill", "billstatus", "C", "bidstatus", "C", "opendate", ago(60), "bidtime", 30));
        FormView view = open(cfm("1"));
        assertTrue(view.isVisible("bar_toorder") && view.isVisible("bar_supplier"));
        assertFalse(view.isVisible("bar_tocontract") || view.isVisible("baritemap") || view.isVisible("bar_traceorder"));
        assertEquals("dtab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
        assertEquals("D", reload(running).getString("bidstatus"));
    }

    @Test
    void resultNoticesAndDownstreamBillsNeedAConfirmedBidWithoutPotentialWinners() {
        FormView view = open(cfm("1"));
        // On the unconfirmed bill, push2 and then the supplier transfer refuse, so messages 0 and
        // 1 belong to them in that order.
        view.invokeOperation("push2");
        assertTrue(view.getMessages("message").get(0).startsWith("项目状态不是"));
        view.clickItem("tbmain", "bar_supplier", "tosupplier");
        assertEquals("当前单据不是已定标/已执行状态，不能生成转供应商。", view.getMessages("message").get(1));

        DynamicObject won = cfm("1", "bidstatus", "E");
        set(won.getDynamicObjectCollection("entryentity1").get(0), "supentrystatus", "F");
        FormView confirmed = open(save(won));
        confirmed.clickItem("tbmain", "bar_toorder", "toeasorder");
        assertTrue(confirmed.getMessages("error").get(0).startsWith("中标供应商为潜在供应商"));
        assertTrue(Store.get().operations.isEmpty());
    }

    @Test
    void auditingWithRepeatedIpsAsksFirstThenOpensTheDialogOfTheQuoteMode() {
        DynamicObject cfm = seed.cfm("2");
        set(cfm.getDynamicObjectCollection("entryentity2").get(2), "ipaddress", "1.1.1.1");
        FormView view = open(save(cfm));
        assertEquals("0 1 2 3", ((EntryGrid) view.getControl("entryentity2")).getCellStyles().stream()
                .map(c -> c.getRow() + "").collect(Collectors.joining(" ")));
        // Audit only asks for confirmation at first; after Yes, the quote-mode-2 dialog opens and
        // one lock is taken.
        view.invokeOperation("bidaudit");
        assertTrue(view.getShownForms().isEmpty());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("sou_bidconfirmbyentry", view.getLastShownForm().getEntityId());
        assertEquals(1, Store.get().locks.size());
        // Once the lock is given to another user, a second view's audit refuses with the locked
        // message and opens nothing.
        Store.get().locks.replaceAll((k, user) -> "2");
        FormView other = open(cfm);
        other.invokeOperation("bidaudit");
        other.answerConfirm(MessageBoxResult.Yes);
        assertEquals("该单据正在被其他用户定标，请稍后再试。", other.getMessages("error").get(0));
        assertTrue(other.getShownForms().isEmpty());

        // Auto-confirmed projects and bills no longer in evaluation are refused outright.
        FormView auto = open(cfm("1", "autoconfirm", true));
        auto.invokeOperation("bidaudit");
        assertEquals("自动定标的项目不允许手动定标审批。", auto.getMessages("error").get(0));
        FormView done = open(cfm("1", "bidstatus", "E"));
        done.invokeOperation("bidaudit");
        assertEquals("不是评标中，无法定标。", done.getMessages("error").get(0));
    }

    @Test
    void aLineWithoutMaterialIsReplacedThroughTheDialog() {
        DynamicObject unit = save(obj("bd_measureunits", "name", "个"));
        DynamicObject steel = save(obj("bd_material", "name", "钢材", "baseunit", unit));
        DynamicObject cfm = cfm("1", "org", save(obj("bos_org")));
        set(cfm.getDynamicObjectCollection("entryentity").get(1), "material", null, "unit", unit);
        FormView view = open(save(cfm));
        ((EntryGrid) view.getControl("entryentity")).select(1);
        view.invokeOperation("materialreplace");
        FormView dialog = view.getLastShownForm();
        // The dialog's material lookup uses the bill's org.
        assertEquals(cfm.getDynamicObject("org").getLong("id"), dialog.openF7("material", -1).getUseOrgId());
        dialog.selectF7("material", -1, steel.getPkValue());
        dialog.invokeOperation("submit");
        dialog.close();
        Map<String, Object> op = Store.get().operations.get(Store.get().operations.size() - 1);
        DynamicObject replaced = ((DynamicObject[]) op.get("bills"))[0].getDynamicObjectCollection("entryentity").get(1);
        // The submitted bill carries the new material, its name copied into materialnametext, and
        // basicqty 5.
        assertEquals("materialreplace@sou_bidbillcfm 钢材 钢材 5", op(op) + " " + replaced.getString("material.name") + " "
                + replaced.getString("materialnametext") + " " + replaced.getBigDecimal("basicqty").toPlainString());
        assertTrue(view.getMessages("success").get(0).startsWith("物料替换成功1条、失败0条。"));
    }

    @Test
    void aConfirmedAwardReloadsTheBillAndTellsWinnersAndLosers() {
        save(obj("quo_bidbill", "billno", "JJ1", "name", "P1"));
        FormView view = open(cfm("1"));
        // Auditing and then confirming in the dialog reloads the view at E. It sends two messages,
        // the first to a losing supplier, and leaves no lock behind.
        view.invokeOperation("bidaudit");
        view.getLastShownForm().invokeOperation("confirm");
        assertEquals("E", view.getModel().getValue("bidstatus"));
        assertEquals(2, Store.get().messages.size());
        assertTrue(String.valueOf(Store.get().messages.get(0).get("content")).endsWith("未中标，请您查阅。"));
        assertTrue(Store.get().operations.stream().anyMatch(o -> "sendmsgtowin@sou_bidbillcfm".equals(op(o))));
        assertTrue(Store.get().locks.isEmpty());
    }

    @Test
    void depositTerminationAndHallOpenTheirDialogsAndReloadAfter() {
        FormView none = open(cfm("1"));
        // The deposit is checked first: a zero deposit refuses, and a non-zero one still needs a
        // decided or failed bid.
        none.invokeOperation("returncash");
        assertEquals("保证金为零，无须退保证金。", none.getMessages("error").get(0));
        FormView evaluating = open(cfm("1", "cashdeposit", 500));
        evaluating.invokeOperation("returncash");
        assertEquals("未定标或流标，无法退保证金。", evaluating.getMessages("error").get(0));

        DynamicObject cfm = cfm("1", "cashdeposit", 500, "bidstatus", "E");
        FormView view = open(cfm);
        view.invokeOperation("returncash");
        FormView deposit = view.getLastShownForm();
        assertEquals("sou_retdeposit", deposit.getEntityId());
        // The deposit is zeroed behind the open dialog, so closing the dialog must reload the view
        // to show zero.
        save(set(reload(cfm), "cashdeposit", 0));
        deposit.close();
        assertEquals(0, ((java.math.BigDecimal) view.getModel().getValue("cashdeposit")).signum());
        view.invokeOperation("terminate");
        assertEquals("sou_exception", view.getLastShownForm().getEntityId());
        view.invokeOperation("bidhall");
        assertEquals("sou_bidhall", view.getLastShownForm().getEntityId());
        // At status G, terminate opens nothing.
        FormView ended = open(cfm("1", "bidstatus", "G"));
        ended.invokeOperation("terminate");
        assertTrue(ended.getShownForms().isEmpty());
    }

    @Test
    void anErpOrderIsPushedAtOnceOrAfterTheRuleIsChosen() {
        FormView unconfirmed = open(cfm("1"));
        // An unconfirmed bill fails. A confirmed bill with no convert rules pushes directly and
        // moves to F.
        unconfirmed.invokeOperation("toeasorder");
        assertTrue(unconfirmed.getMessages("message").get(0).startsWith("单据生成失败"));

        DynamicObject cfm = cfm("1", "bidstatus", "E");
        FormView view = open(cfm);
        view.invokeOperation("toeasorder");
        assertEquals("push@sou_bidbillcfm", op(Store.get().operations.get(0)));
        assertEquals("F", reload(cfm).getString("bidstatus"));

        for (String rule : new String[]{"R1", "R2"}) {
            save(obj("botp_convertrule", "number", rule, "sourceentity", "sou_bidbillcfm", "targetentity", "pur_order", "enable", "1"));
        }
        DynamicObject ruled = cfm("1", "bidstatus", "E");
        set(ruled.getDynamicObjectCollection("entryentity").get(1), "winsupplier", seed.supB, "winprice", 180, "wintaxprice", 203.4);
        FormView twoRules = open(save(ruled));
        ((EntryGrid) twoRules.getControl("entryentity")).select(1);
        twoRules.invokeOperation("toeasorder");
        // With two enabled rules, the user must pick one; returning R2 and closing the list runs
        // the push.
        FormView botp = twoRules.getLastShownForm();
        assertEquals("pur_botp_list", botp.getEntityId());
        botp.returnDataToParent(Collections.singletonMap("rule", "R2"));
        // The platform property is set only around close and cleared in finally, so later tests
        // never see it.
        System.setProperty("scm.platform", "xkgalaxy");
        try {
            botp.close();
        } finally {
            System.clearProperty("scm.platform");
        }
        assertEquals(1, Store.get().all("pur_order").size());
        assertEquals("F", reload(ruled).getString("bidstatus"));
        // The one order created has its bill number written back to row 1.
        assertEquals(Store.get().all("pur_order").iterator().next().getString("billno"),
                reload(ruled).getDynamicObjectCollection("entryentity").get(1).getString("pobillno"));
    }

    @Test
    void traceUpCompareDetailAndContactOpenOrFillWhatTheyShould() {
        DynamicObject cfm = cfm("1");
        DynamicObject notice = obj("sou_notice");
        // A notice row is linked to this bill's id as a sou_bidbill source, so the upward trace
        // lists both the bill and the notice.
        Links.add(row(notice, "entryentity"), "entryentity", new BFRowId("sou_bidbill", (Long) cfm.getPkValue(), 0L));
        save(notice);
        FormView view = open(cfm);
        view.invokeOperation("mytrackup");
        Map<?, ?> param = (Map<?, ?>) view.getLastShownForm().getFormShowParameter().getCustomParam("param");
        assertEquals(Collections.singleton(cfm.getPkValue()), param.get("sou_bidbill"));
        assertEquals(Collections.singleton(notice.getPkValue()), param.get("sou_notice"));
        view.invokeOperation("comparedetail");
        // Compare detail passes the bill id as a string.
        assertEquals(cfm.getString("id"), view.getLastShownForm().getFormShowParameter().getCustomParam("billId"));
        // Choosing a contact fills in its phone.
        view.setValue("supcontacter", save(obj("bd_supplierlinkman", "phone", "123", "email", "a@b")).getPkValue());
        assertEquals("123", view.getModel().getValue("supphone"));
    }

    @Test
    void pushingAskForTheRuleUnlessEndedOrUnauditedAndANoticePublishesTheResult() {
        // The souApplyBotp parameter and the CQSCM config make trace-order visible and hide
        // pobillno.
        save(obj("pur_updateparamconfig", "paramkey", "souApplyBotp", "paramvalue", "Y"));
        save(obj("pbd_apiconfig", "number", "CQSCM", "enable", true));
        FormView ended = open(cfm("1", "bidstatus", "G"));
        assertTrue(ended.isVisible("bar_traceorder") && !ended.isVisible("pobillno"));
        // Push refuses with tips at status G and on bills that are not audited.
        ended.invokeOperation("push");
        assertEquals("单据状态为已流标，无法下推。", ended.getMessages("tip").get(0));
        FormView saved = open(cfm("1", "billstatus", "A"));
        saved.invokeOperation("push");
        assertTrue(saved.getMessages("tip").get(0).contains("不是“已审核”"));
        for (String rule : new String[]{"R1", "R2"}) {
            save(obj("botp_convertrule", "number", rule, "sourceentity", "sou_bidbillcfm", "enable", "1"));
        }
        FormView view = open(cfm("1", "bidstatus", "E"));
        // With two rules, an E bill opens the rule switch, and a direct notice runs push2.
        view.invokeOperation("push");
        assertEquals("pbd_botpswitch", view.getLastShownForm().getEntityId());
        view.invokeOperation("directnotice");
        assertEquals("push2@sou_bidbillcfm", op(Store.get().operations.get(Store.get().operations.size() - 1)));
    }
}
