package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.bill.BillShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidAlertDatePluginTest {
    private static final long HOUR = 3600000L;

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static Date in(long hours) {
        return new Date(System.currentTimeMillis() + hours * HOUR);
    }

    private static DynamicObject bill(String bidstatus, Date enroll, boolean skip) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("bidstatus", bidstatus);
        bill.set("enrolldate", enroll);
        bill.set("opendate", in(2));
        bill.set("resultdate", in(3));
        bill.set("skipregistration", skip);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static FormView open(DynamicObject bill) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_bidbill");
        param.setPkId(bill.getPkValue());
        FormView parent = FormHost.open(param);
        parent.invokeOperation("bidalertdate");
        return parent.getLastShownForm();
    }

    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_bidbill");
    }

    @Test
    void theDialogShowsTheDatesAndLocksThoseTheStatusHasPassed() {
        FormView view = open(bill("C", in(1), true));
        assertEquals(view.getModel().getValue("oldopendate"), view.getModel().getValue("opendate"));
        assertFalse(view.isVisible("flexpanelap6"));
        assertFalse(view.isEnable("enrolldate") || view.isEnable("opendate"));
        assertTrue(view.isEnable("resultdate"));
        FormView confirmed = open(bill("E", in(1), false));
        assertTrue(confirmed.isVisible("flexpanelap6"));
        assertFalse(confirmed.isEnable("resultdate"));
    }

    @Test
    void confirmingSavesTheDatesReopensEnrolmentAndMovesTheNoticesDueDate() {
        DynamicObject bill = bill("B", new Date(System.currentTimeMillis() - HOUR), false);
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("sou_notice");
        Links.add(notice.getDynamicObjectCollection("entryentity").addNew(), "entryentity",
                new BFRowId("sou_bidbill", bill.getLong("id"), 0L));
        SaveServiceHelper.save(new DynamicObject[]{notice});
        FormView view = open(bill);
        Date enroll = in(1);

        view.setValue("enrolldate", enroll);
        view.setValue("delidate1", in(4));
        view.invokeOperation("confirm");

        DynamicObject saved = reload(bill);
        assertEquals(enroll, saved.getDate("enrolldate"));
        assertEquals("A", saved.getString("bidstatus"));
        assertEquals(enroll, BusinessDataServiceHelper.loadSingle(notice.getPkValue(), "sou_notice").getDate("duedate"));
        assertEquals("变更时间成功。", view.getMessages("message").get(0));
        assertTrue(view.isClosed());
    }

    @Test
    void datesMustBeFilledLaterThanNowWhenChangedAndInOrder() {
        Object[][] cases = {{"enrolldate", null, "请填写变更后时间。"},
            {"enrolldate", in(-1), "报名截止时间的变更后时间应大于当前时间，请重新选择。"},
            {"enrolldate", in(2), "预计竞价开始时间的变更后时间应大于报名截止时间，请重新选择。"},
            {"resultdate", in(1), "预计公布结果的变更后时间应大于预计竞价开始时间，请重新选择。"},
            {"delidate1", in(2), "交货的变更后时间应大于预计公布结果时间，请重新选择。"}};
        DynamicObject bill = bill("A", in(1), false);
        for (Object[] c : cases) {
            FormView view = open(bill);
            view.setValue((String) c[0], c[1]);
            view.invokeOperation("confirm");
            assertEquals(c[2], view.getMessages("tip").get(0));
            assertFalse(view.isClosed());
        }
        FormView skipped = open(bill("A", null, true));
        skipped.invokeOperation("confirm");
        assertTrue(skipped.isClosed());
        assertEquals("A", reload(bill).getString("bidstatus"));
    }
}
