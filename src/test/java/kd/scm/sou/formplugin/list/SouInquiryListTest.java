package kd.scm.sou.formplugin.list;

import static kd.scm.sou.formplugin.Seed.days;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.list;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class SouInquiryListTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static DynamicObject stored(String bizstatus, Object... pairs) {
        DynamicObject bill = inquiry("C", bizstatus, pairs);
        bill.getDynamicObjectCollection("materialentry").addNew().set("entrybizstatus", "B");
        return save(bill);
    }

    /** The list with the bill selected after the operation ran; what it opened, or null. */
    private static FormShowParameter run(ListView list, String operation, DynamicObject... selected) {
        list.refreshRows();
        Object[] pks = new Object[selected.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = selected[i].getPkValue();
        }
        list.selectRows(pks);
        list.invokeOperation(operation);
        return list.getLastShownForm() == null ? null : list.getLastShownForm().getFormShowParameter();
    }

    @Test
    void theSelectedBillsEndDateRoundOrEndIsChangedInItsDialog() {
        DynamicObject bill = stored("A", "enddate", days(1), "inquirytitle", "bolts");
        ListView view = list("sou_inquiry");
        assertEquals(bill.getPkValue(), run(view, "alertdate", bill).getCustomParam("billid"));
        assertNull(run(list("sou_inquiry"), "turns", bill));
        FormShowParameter end = run(view, "terminate", bill);
        assertEquals("sou_inquiryend", end.getFormId());
        assertEquals(bill.getPkValue(), end.getCustomParam("inquiryBillId"));

        bill.set("bizstatus", "B");
        save(bill);
        FormShowParameter round = run(view, "turns", bill);
        assertEquals("sou_inquiryturns", round.getFormId());
        assertEquals("2", round.getCustomParam("turns"));
        assertEquals("bolts", round.getCustomParam("inquirytitle"));
        ListView refused = list("sou_inquiry");
        assertNull(run(refused, "alertdate", bill));
        bill.set("turns", "100");
        bill.set("bizstatus", "D");
        save(bill);
        assertNull(run(refused, "turns", bill));
        assertNull(run(refused, "terminate", bill));
        assertEquals(3, refused.getMessages("message").size());
    }

    @Test
    void comparingOpensTheToolForTheSelectedQuotedInquiryAndTheResultReadOnly() {
        DynamicObject bill = stored("B", "enddate", days(-1), "opentype", "2");
        ListView view = list("sou_inquiry");
        assertNull(run(view, "compare", bill));
        saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "A", "origin", "2");
        FormShowParameter tool = run(view, "compare", bill);
        assertEquals("sou_comparetool", tool.getFormId());
        assertEquals(bill.getPkValue(), tool.getCustomParam("inquiryBillId"));
        assertEquals("XJ-1", tool.getCustomParam("inquiryno"));

        DynamicObject compare = saved("sou_compare", "billno", "BJ-1", "inquiryno", "XJ-1", "billstatus", "A");
        view = list("sou_inquiry");
        assertNull(run(view, "compare", bill));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(bill.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("inquiryBillId"));
        assertNull(run(list("sou_inquiry"), "compareresult", bill));

        compare.set("billstatus", "C");
        save(compare);
        BillShowParameter result = (BillShowParameter) run(view, "compareresult", bill);
        assertEquals(compare.getPkValue(), result.getPkId());
        assertEquals(OperationStatus.VIEW, result.getStatus());
        ListView refused = list("sou_inquiry");
        assertNull(run(refused, "compare", bill, save(inquiry("C", "B", "enddate", days(-1)))));
        bill.set("enddate", days(1));
        save(bill);
        assertNull(run(refused, "compare", bill));
        bill.set("bizstatus", "E");
        save(bill);
        assertNull(run(refused, "compare", bill));
        assertEquals(1, refused.getMessages("tip").size());
        assertEquals(2, refused.getMessages("error").size());
    }

    @Test
    void trackingDownAndQuotingActOnTheSelectedBills() {
        DynamicObject open = stored("B", "opentype", "1", "enddate", days(1));
        DynamicObject sealed = stored("A", "opentype", "2");
        sealed.set("billno", "XJ-2");
        save(sealed);
        DynamicObject quote = saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "C", "origin", "1");
        ListView view = list("sou_inquiry");
        assertNull(run(view, "mytrackdown", open, sealed));
        FormShowParameter tracker = run(view, "mytrackdown", open);
        assertEquals(Collections.singleton(quote.getLong("id")),
                ((Map<?, ?>) tracker.getCustomParam("param")).get("sou_quote"));

        int ops = Store.get().operations.size();
        run(view, "quote", open, sealed);
        run(view, "quote", open);
        assertEquals(ops, Store.get().operations.size());
        assertEquals(3, view.getMessages("tip").size() + view.getMessages("message").size());
        open.set("bizstatus", "A");
        save(open);
        run(view, "quote", open);
        assertEquals("sou", ((Map<?, ?>) Store.get().operations.get(ops).get("option")).get("quote_source"));
    }
}
