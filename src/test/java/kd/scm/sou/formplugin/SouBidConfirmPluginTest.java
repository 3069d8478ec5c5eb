/*
 * Tests the two award-confirmation dialogs: sou_bidconfirm awards the whole bill and
 * sou_bidconfirmbyentry awards each line. Both are opened from a freshly built Seed, with the bill
 * id and currency passed as custom parameters. Tests read results back through reload to see what
 * the confirm saved, and through Store to see recorded operations and dispatched calls. The
 * scm.platform system property switches the save path, so each test sets it only around the call
 * and clears it in a finally block.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.Seed.assertDec;
import static kd.scm.sou.formplugin.Seed.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouBidConfirmPluginTest {
    private Seed seed;

    @BeforeEach
    void seed() {
        seed = new Seed();
    }

    /**
     * Passes the confirmation bill's pk as bidBillId and the seed currency pk as curr, the two
     * parameters both dialogs read.
     */
    private FormView open(String formId, DynamicObject cfm) {
        return Seed.open(formId, "bidBillId", cfm.getPkValue(), "curr", seed.cur.getPkValue());
    }

    @Test
    void theWholeBillDialogPrefillsTheWinnerAndOffersOnlyQuotingSuppliers() {
        DynamicObject cfm = seed.cfm("1");
        FormView view = open("sou_bidconfirm", cfm);
        assertEquals("P1", view.getModel().getValue("bidtitle"));
        // The dialog prefills supplier B at 2034; choosing supplier A recomputes the amount to A's
        // 2260, and the supplier F7 carries exactly one list filter.
        assertEquals("B", ((DynamicObject) view.getModel().getValue("supplier")).getString("name"));
        assertDec("2034", view.getModel().getValue("amount"));
        view.setValue("supplier", seed.supA.getPkValue());
        assertDec("2260", view.getModel().getValue("amount"));
        assertEquals(1, view.openF7("supplier", -1).getListFilterParameter().getQFilters().size());

        // Choosing A raises a confirmation whose text starts with the potential-supplier warning;
        // the bill keeps status D until the answer is Yes, and only then is A saved as supplier.
        view.clickItem("toolbarap", "confirm", "confirm");
        assertTrue(view.getMessages("confirm").get(0).startsWith("中标供应商为潜在供应商"));
        assertEquals("D", reload(cfm).getString("bidstatus"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(seed.supA.getPkValue(), reload(cfm).get("supplier"));
    }

    @Test
    void confirmingWritesTheAwardByLineShareAndTellsTheParent() {
        DynamicObject cfm = seed.cfm("1");
        FormView view = open("sou_bidconfirm", cfm);
        // The property is cleared in finally so that a failing click cannot leave the other tests
        // on this platform path.
        System.setProperty("scm.platform", "xh");
        try {
            view.clickItem("toolbarap", "confirm", "confirm");
        } finally {
            System.clearProperty("scm.platform");
        }
        DynamicObject saved = reload(cfm);
        assertEquals("E", saved.getString("bidstatus"));
        assertDec("2034", saved.get("bidamount"));
        assertDec("226", saved.get("bidprofit"));
        DynamicObjectCollection lines = saved.getDynamicObjectCollection("entryentity");
        assertDec("1017", lines.get(0).get("winamount"));
        assertDec("101.70", lines.get(0).get("wintaxprice"));
        assertDec("180", lines.get(1).get("winprice"));
        assertEquals("B", lines.get(1).getString("winsupplier.name"));
        DynamicObjectCollection sups = saved.getDynamicObjectCollection("entryentity1");
        assertEquals("G", sups.get(0).getString("supentrystatus"));
        assertEquals("B", sups.get(1).getString("supentrywinstatus"));
        // A successful confirm records a savebackend on sou_bidbill, dispatches exactly one
        // service call, returns isConfirmed true to the caller and closes.
        assertTrue(Store.get().operations.stream().anyMatch(o -> "savebackend".equals(o.get("key"))
                && "sou_bidbill".equals(o.get("entity"))));
        assertEquals(1, Store.get().dispatched.size());
        assertEquals(Collections.singletonMap("isConfirmed", true), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void aFailedSaveIsNeitherReportedAsConfirmedNorClosed() {
        DynamicObject cfm = seed.cfm("1");
        // Deleting the bill before confirming makes the save throw; the exception must reach the
        // caller, and the dialog must neither close nor return data.
        Store.get().delete("sou_bidbill", cfm.getPkValue());
        FormView view = open("sou_bidconfirm", cfm);
        assertThrows(RuntimeException.class, () -> view.clickItem("toolbarap", "confirm", "confirm"));
        System.setProperty("scm.platform", "xkgalaxy");
        FormView byLine = open("sou_bidconfirmbyentry", seed.cfm("2"));
        // Deletes by the id the dialog itself holds, so the by-line dialog fails on the same
        // missing bill.
        Store.get().delete("sou_bidbill", byLine.getFormShowParameter().getCustomParam("bidBillId"));
        try {
            assertThrows(RuntimeException.class, () -> byLine.invokeOperation("confirm"));
        } finally {
            System.clearProperty("scm.platform");
        }
        // Status D shows that the failed whole-bill confirm wrote nothing back.
        assertEquals("D", reload(cfm).getString("bidstatus"));
        assertFalse(view.isClosed() || byLine.isClosed());
        assertNull(view.getReturnData());
        assertNull(byLine.getReturnData());
    }

    /**
     * Returns the awardobj combo values in display order.
     */
    private static List<String> items(FormView view) {
        ComboEdit combo = view.getControl("awardobj");
        return combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void theLineDialogProposesTheBestQuotePerLine() {
        FormView view = open("sou_bidconfirmbyentry", seed.cfm("2"));
        String a = seed.supA.getString("id"), b = seed.supB.getString("id");
        // The options are "1" first, then suppliers A and B; "1" acts as no supplier, since
        // picking it zeroes the line price and picking it on every line blocks confirm.
        assertEquals(java.util.Arrays.asList("1", a, b), items(view));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(b, rows.get(0).getString("awardobj"));
        assertDec("100", rows.get(0).get("quoprice"));
        assertEquals(a, rows.get(1).getString("awardobj"));
        view.getModel().setValue("awardobj", a, 0);
        assertDec("110", rows.get(0).get("quoprice"));
        assertDec("165", rows.get(1).get("quoprice"));
        view.getModel().setValue("awardobj", "1", 1);
        assertDec("0", rows.get(1).get("quoprice"));
        view.getModel().setValue("awardobj", a, 1);
        assertDec("165", rows.get(1).get("quoprice"));
    }

    @Test
    void confirmingByLineWritesEachWinnerAndTheTotals() {
        DynamicObject cfm = seed.cfm("2");
        FormView none = open("sou_bidconfirmbyentry", cfm);
        // With both lines set to "1", confirm stops at the select-a-supplier message.
        none.getModel().setValue("awardobj", "1", 0);
        none.getModel().setValue("awardobj", "1", 1);
        none.invokeOperation("confirm");
        assertEquals("请选择一个供应商。", none.getMessages("message").get(0));

        FormView view = open("sou_bidconfirmbyentry", cfm);
        view.invokeOperation("confirm");
        DynamicObject saved = reload(cfm);
        assertEquals("E", saved.getString("bidstatus"));
        assertDec("1825", saved.get("bidamount"));
        assertDec("435", saved.get("bidprofit"));
        DynamicObjectCollection lines = saved.getDynamicObjectCollection("entryentity");
        assertEquals("B", lines.get(0).getString("winsupplier.name"));
        assertDec("1000", lines.get(0).get("winamount"));
        assertDec("165", lines.get(1).get("wintaxprice"));
        assertDec("825", lines.get(1).get("winamount"));
        assertEquals("F", saved.getDynamicObjectCollection("entryentity1").get(0).getString("supentrystatus"));
        // The single dispatched call is a service whose name ends in upApplyBidStatus.
        assertTrue(((String) Store.get().dispatched.get(0).get("service")).endsWith("upApplyBidStatus"));
        assertTrue(view.isClosed());

        // Under the xkgalaxy platform, the last recorded operation after confirm targets
        // sou_bidbill.
        System.setProperty("scm.platform", "xkgalaxy");
        try {
            open("sou_bidconfirmbyentry", cfm).invokeOperation("confirm");
        } finally {
            System.clearProperty("scm.platform");
        }
        assertEquals("sou_bidbill", Store.get().operations.get(Store.get().operations.size() - 1).get("entity"));
    }
}
