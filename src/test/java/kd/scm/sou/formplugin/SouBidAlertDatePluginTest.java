/*
 * Tests the date-change dialog that the bid bill opens through its bidalertdate operation. Each
 * test builds a bill whose enroll, open and result dates are set relative to the current time. It
 * opens the bill, then the dialog, and checks which fields are shown or locked, what confirm
 * writes back, and which inputs confirm rejects. Store.reset runs before every test, so saved
 * bills never carry over from one test to the next.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouBidAlertDatePluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Negative hours give a past time: in(-1) is one hour before now and in(2) is two hours after.
     */
    private static Date in(long hours) {
        return new Date(System.currentTimeMillis() + hours * 3600000L);
    }

    private static DynamicObject dated(String bidstatus, Date enroll, boolean skip) {
        // Every bill gets an open date at +2h and a result date at +3h, so an enroll date of in(1)
        // keeps all three in order; only the status, the enroll date and the skip-registration
        // flag vary.
        return bill("A", bidstatus, with("enrolldate", enroll, "opendate", in(2), "resultdate", in(3),
                "skipregistration", skip));
    }

    /** The dialog as the bid bill opens it (op bidalertdate). */
    private static FormView dialog(DynamicObject bill) {
        FormView edit = open("sou_bidbill", bill);
        opened(edit, "bidalertdate");
        return edit.getLastShownForm();
    }

    @Test
    void showsAndLocksTheDates() {
        // With status C and registration skipped, flexpanelap6 is hidden and the enroll and open
        // dates are locked, while the result date stays editable; status E without skipping flips
        // both of these.
        FormView view = dialog(dated("C", in(1), true));
        assertEquals(view.getModel().getValue("oldopendate"), view.getModel().getValue("opendate"));
        assertFalse(view.isVisible("flexpanelap6"));
        assertFalse(view.isEnable("enrolldate") || view.isEnable("opendate"));
        assertTrue(view.isEnable("resultdate"));
        view = dialog(dated("E", in(1), false));
        assertTrue(view.isVisible("flexpanelap6"));
        assertFalse(view.isEnable("resultdate"));
    }

    @Test
    void confirmingSavesTheDatesAndNotices() {
        // The enroll date starts in the past; after confirm moves it one hour ahead, the saved
        // status reads A and the notice's due date follows the new enroll date.
        DynamicObject bill = dated("B", in(-1), false);
        DynamicObject notice = notice(bill);
        FormView view = dialog(bill);
        Date enroll = in(1);

        view.setValue("enrolldate", enroll);
        view.setValue("delidate1", in(4));
        view.invokeOperation("confirm");

        assertEquals(enroll, reload(bill).getDate("enrolldate"));
        assertEquals("A", reload(bill).getString("bidstatus"));
        assertEquals(enroll, reload(notice).getDate("duedate"));
        assertEquals("变更时间成功。", last(view));
        assertTrue(view.isClosed());
    }

    @Test
    void datesMustBeFutureAndInOrder() {
        // Each case sets one field and expects confirm to fail with a message starting with the
        // given prefix, with the dialog left open; every bad value is empty, in the past, or out
        // of order against the fixed open (+2h) and result (+3h) dates.
        Object[][] cases = {{"enrolldate", null, "请填写变更后时间。"},
            {"enrolldate", in(-1), "报名截止时间的变更后时间应大于当前"},
            {"enrolldate", in(2), "预计竞价开始时间"},
            {"resultdate", in(1), "预计公布结果"},
            {"delidate1", in(2), "交货"}};
        DynamicObject bill = dated("A", in(1), false);
        for (Object[] c : cases) {
            // A fresh dialog is opened for each case, so the value set in one case never reaches
            // the next.
            FormView view = dialog(bill);
            view.setValue((String) c[0], c[1]);
            view.invokeOperation("confirm");
            assertTrue(last(view).startsWith((String) c[2]) && !view.isClosed(), last(view));
        }
        // Confirm accepts an empty enroll date when registration is skipped and closes the dialog.
        FormView skipped = dialog(dated("A", null, true));
        skipped.invokeOperation("confirm");
        assertTrue(skipped.isClosed());
    }
}
