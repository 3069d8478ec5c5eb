package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.days;
import static kd.scm.sou.formplugin.Seed.form;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.reload;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouAlertDatePluginTest {

    private static DynamicObject notice(DynamicObject bill, Date duedate) {
        DynamicObject notice = obj("sou_notice", "duedate", duedate);
        Links.add(notice.getDynamicObjectCollection("entryentity").addNew(), "entryentity",
                new BFRowId("sou_inquiry", bill.getLong("id"), 0L));
        return save(notice);
    }

    @Test
    void aNewEndDateReopensTheRoundAndMovesItsDeadlinesNoticesAndQuotes() {
        Store.reset();
        Date old = days(1);
        Date later = days(5);
        DynamicObject bill = inquiry("C", "F", "enddate", old);
        for (String turns : new String[]{"1", "0"}) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("entryturns", turns);
            DynamicObject log = bill.getDynamicObjectCollection("entrylog").addNew();
            log.set("turns_log", turns);
            log.set("logdeadline", old);
        }
        for (String status : new String[]{"F", "B"}) {
            bill.getDynamicObjectCollection("materialentry").addNew().set("entrybizstatus", status);
        }
        save(bill);
        DynamicObject due = notice(bill, old);
        DynamicObject other = notice(bill, days(2));
        DynamicObject quote = saved("sou_quote", "inquiryno", "XJ-1", "turns", "1", "enddate", old);
        DynamicObject earlier = saved("sou_quote", "inquiryno", "XJ-1", "turns", "0", "enddate", old);
        FormView inquiry = bill("sou_inquiry", bill.getPkValue());
        inquiry.invokeOperation("alertdate");
        FormView dialog = inquiry.getLastShownForm();
        assertEquals(old, dialog.getModel().getValue("srcdate"));

        dialog.setValue("alertdate", later);
        dialog.invokeOperation("confirm");

        assertTrue(dialog.isClosed());
        assertEquals("A", inquiry.getModel().getValue("bizstatus"));
        DynamicObject moved = reload(bill);
        assertEquals(later, moved.getDate("enddate"));
        assertEquals(Arrays.asList("A", "B"), moved.getDynamicObjectCollection("materialentry").stream()
                .map(r -> r.getString("entrybizstatus")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(later, null), moved.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getDate("deadline")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(later, old), moved.getDynamicObjectCollection("entrylog").stream()
                .map(r -> r.getDate("logdeadline")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(later, other.getDate("duedate")),
                Arrays.asList(reload(due).getDate("duedate"), reload(other).getDate("duedate")));
        assertEquals(Arrays.asList(later, old), Arrays.asList(reload(quote).getDate("enddate"),
                reload(earlier).getDate("enddate")));
        assertEquals(1, dialog.getMessages("message").size());
    }

    @Test
    void withoutItsInquiryTheDialogSaysSo() {
        Store.reset();
        FormView dialog = form("sou_alertdate");
        dialog.invokeOperation("confirm");
        assertEquals(1, dialog.getMessages("message").size());
    }
}
