/*
 * Tests the end-date dialog that the inquiry's alertdate operation opens. Confirming a later date
 * on an inquiry in status "F" should reopen it as "A" and move the round-1 deadline and log entry,
 * the linked notice that was due on the old date, and the round-1 quote. Round-0 rows, the other
 * notice and the round-0 quote keep their values. The dialog confirmed without an inquiry should
 * show one message.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouAlertDatePluginTest {

    @BeforeEach
    void reset() {
        // Each test starts from an empty store, so bill XJ-1 is unique.
        Store.reset();
    }

    /**
     * The notice row is linked to sou_inquiry by the bill's id with entry id 0, then saved.
     */
    private static DynamicObject notice(DynamicObject bill, Date duedate) {
        DynamicObject notice = obj("sou_notice", "duedate", duedate);
        Links.add(row(notice, "entryentity"), "entryentity", new BFRowId("sou_inquiry", bill.getLong("id"), 0L));
        return save(notice);
    }

    @Test
    void aNewEndDateReopensTheRoundAndMovesItsDeadlinesNoticesAndQuotes() {
        Date old = days(1);
        Date later = days(5);
        DynamicObject bill = inquiry("C", "F", "enddate", old);
        // The bill is round "1", so only the round-1 rows are expected to take the new date, while
        // round "0" keeps the old one.
        for (String turns : new String[]{"1", "0"}) {
            row(bill, "entryentity", "entryturns", turns);
            row(bill, "entrylog", "turns_log", turns, "logdeadline", old);
        }
        // Line "F" is expected to become "A", and line "B" stays as it is.
        row(bill, "materialentry", "entrybizstatus", "F");
        row(bill, "materialentry", "entrybizstatus", "B");
        save(bill);
        DynamicObject due = notice(bill, old);
        // This notice is due two days out rather than on the old end date, so its due date must
        // not change.
        DynamicObject other = notice(bill, days(2));
        DynamicObject quote = saved("sou_quote", "inquiryno", "XJ-1", "turns", "1", "enddate", old);
        DynamicObject earlier = saved("sou_quote", "inquiryno", "XJ-1", "turns", "0", "enddate", old);
        FormView inquiry = bill("sou_inquiry", bill.getPkValue());
        inquiry.invokeOperation("alertdate");
        FormView dialog = inquiry.getLastShownForm();
        // The dialog shows the inquiry's current end date as its source date.
        assertEquals(old, dialog.getModel().getValue("srcdate"));

        dialog.setValue("alertdate", later);
        dialog.invokeOperation("confirm");

        assertTrue(dialog.isClosed());
        assertEquals(1, dialog.getMessages("message").size());
        assertEquals("A", inquiry.getModel().getValue("bizstatus"));
        DynamicObject moved = reload(bill);
        assertEquals(later, moved.getDate("enddate"));
        assertEquals(Arrays.asList("A", "B"), column(moved.getDynamicObjectCollection("materialentry"), "entrybizstatus"));
        // Round 0's deadline was never set, so it stays null.
        assertEquals(Arrays.asList(later, null), column(moved.getDynamicObjectCollection("entryentity"), "deadline"));
        assertEquals(Arrays.asList(later, old), column(moved.getDynamicObjectCollection("entrylog"), "logdeadline"));
        assertEquals(Arrays.asList(later, other.getDate("duedate"), later, old), Arrays.asList(reload(due).get("duedate"),
                reload(other).get("duedate"), reload(quote).get("enddate"), reload(earlier).get("enddate")));
    }

    @Test
    void withoutItsInquiryTheDialogSaysSo() {
        FormView dialog = form("sou_alertdate");
        dialog.invokeOperation("confirm");
        assertEquals(1, dialog.getMessages("message").size());
    }
}
