/*
 * Runs the inquiry list's operations through a ListView built by InquirySeed and checks which
 * dialog or bill each operation opens and which messages refuse it. Each test stores inquiries
 * with the stored helper, selects them, and reads the FormShowParameter that run returns; run
 * returns null when the operation was refused or only asked for confirmation. Later steps save a
 * bill again under the same id to change its state, so the same selection is tested against a new
 * status. Refusals are collected on a fresh list view, so its message counts start from zero.
 */
package kd.scm.sou.formplugin.list;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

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
    private ListView view;

    @BeforeEach
    void reset() {
        Store.reset();
        view = list("sou_inquiry");
    }

    /**
     * Stores an inquiry with the given bizstatus and extra field pairs after adding one
     * materialentry row whose entrybizstatus is B; the leading "C" is passed to
     * InquirySeed.inquiry unchanged.
     */
    private static DynamicObject stored(String bizstatus, Object... pairs) {
        DynamicObject bill = inquiry("C", bizstatus, pairs);
        row(bill, "materialentry", "entrybizstatus", "B");
        return save(bill);
    }

    /** Runs the operation on the selected bills: the form it opened, or null. */
    private static FormShowParameter run(ListView list, String operation, DynamicObject... selected) {
        // The rows are refreshed before selecting, so bills saved after the view opened can be
        // selected by their primary keys.
        list.refreshRows();
        list.selectRows(java.util.Arrays.stream(selected).map(DynamicObject::getPkValue).toArray());
        return kd.scm.sou.formplugin.InquirySeed.run(list, operation);
    }

    @Test
    void theSelectedBillsEndDateRoundOrEndIsChangedInItsDialog() {
        DynamicObject bill = stored("A", "enddate", days(1), "inquirytitle", "bolts");
        // alertdate opens a dialog that carries the bill's id as billid; setting a date five days
        // ahead and confirming writes that date back into the row's enddate.
        assertEquals(bill.getPkValue(), run(view, "alertdate", bill).getCustomParam("billid"));
        java.util.Date later = days(5);
        view.getLastShownForm().setValue("alertdate", later);
        view.getLastShownForm().invokeOperation("confirm");
        assertEquals(later, view.getRows().get(0).getDate("enddate"));
        // With bizstatus A, turns is refused and returns null, while terminate still opens
        // sou_inquiryend for the same bill.
        assertNull(run(view, "turns", bill));
        FormShowParameter end = run(view, "terminate", bill);
        assertEquals("sou_inquiryend", end.getFormId());
        assertEquals(bill.getPkValue(), end.getCustomParam("inquiryBillId"));

        // Saving again under the same id turns the bill into bizstatus B; after that, turns opens
        // sou_inquiryturns with turns 2 and carries over the title "bolts".
        stored("B", "enddate", days(1), "inquirytitle", "bolts", "id", bill.getPkValue());
        FormShowParameter round = run(view, "turns", bill);
        assertEquals("sou_inquiryturns", round.getFormId());
        assertEquals("2", round.getCustomParam("turns"));
        assertEquals("bolts", round.getCustomParam("inquirytitle"));
        // The fresh list records three refusals: alertdate on the B bill, then turns and terminate
        // after the bill is saved again as D with turns 100. The message at index 1 is the turns
        // refusal.
        ListView refused = list("sou_inquiry");
        assertNull(run(refused, "alertdate", bill));
        stored("D", "turns", "100", "id", bill.getPkValue());
        assertNull(run(refused, "turns", bill));
        assertNull(run(refused, "terminate", bill));
        assertEquals(3, refused.getMessages("message").size());
        assertEquals("询价单项目状态为已开标的才能发起新一轮报价。", refused.getMessages("message").get(1));
    }

    @Test
    void comparingOpensTheToolForTheSelectedQuotedInquiryAndTheResultReadOnly() {
        // The deadline (enddate) is a day in the past and opentype is 2, but no quote is stored
        // yet, so compare is refused.
        DynamicObject bill = stored("B", "enddate", days(-1), "opentype", "2");
        assertNull(run(view, "compare", bill));
        // Once a quote for XJ-1 exists, compare opens sou_comparetool with the bill's id and the
        // inquiry number XJ-1.
        saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "A", "origin", "2");
        FormShowParameter tool = run(view, "compare", bill);
        assertEquals("sou_comparetool", tool.getFormId());
        assertEquals(bill.getPkValue(), tool.getCustomParam("inquiryBillId"));
        assertEquals("XJ-1", tool.getCustomParam("inquiryno"));

        // While a compare bill for XJ-1 exists, compare asks for confirmation instead of opening,
        // and answering Yes shows a form for the same inquiry id; compareresult stays refused with
        // a single message while that compare bill has status A.
        DynamicObject compare = saved("sou_compare", "inquiryno", "XJ-1", "billstatus", "A");
        assertNull(run(view, "compare", bill));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(bill.getPkValue(), view.getLastShownForm().getFormShowParameter().getCustomParam("inquiryBillId"));
        assertNull(run(view, "compareresult", bill));
        assertEquals(Collections.singletonList("询价单还没有已审核的比价单，不能查看比价结果。"), view.getMessages("message"));

        // After the compare bill is saved with status C, compareresult opens that compare bill by
        // its pk in VIEW status.
        compare.set("billstatus", "C");
        save(compare);
        BillShowParameter result = (BillShowParameter) run(view, "compareresult", bill);
        assertEquals(compare.getPkValue(), result.getPkId());
        assertEquals(OperationStatus.VIEW, result.getStatus());

        // On a fresh list, selecting two bills gives one tip; a deadline still a day ahead and
        // then a bill in status E each give an error, in that order.
        ListView refused = list("sou_inquiry");
        assertNull(run(refused, "compare", bill, stored("B")));
        assertNull(run(refused, "compare", stored("B", "enddate", days(1), "id", bill.getPkValue())));
        assertNull(run(refused, "compare", stored("E", "id", bill.getPkValue())));
        assertEquals(1, refused.getMessages("tip").size());
        assertEquals(java.util.Arrays.asList("报价截止时间未到，无法比价。", "项目已终止，无法比价。"), refused.getMessages("error"));
    }

    @Test
    void trackingDownAndQuotingActOnTheSelectedBills() {
        // open has opentype 1 and a future deadline; sealed has opentype 2 and billno XJ-2. The
        // only quote is for XJ-1, so tracking down from open finds that quote's id under
        // sou_quote, and selecting both bills is refused.
        DynamicObject open = stored("B", "opentype", "1", "enddate", days(1));
        DynamicObject sealed = stored("A", "opentype", "2", "billno", "XJ-2");
        DynamicObject quote = saved("sou_quote", "inquiryno", "XJ-1", "billstatus", "C", "origin", "1");
        assertNull(run(view, "mytrackdown", open, sealed));
        Map<?, ?> found = run(view, "mytrackdown", open).getCustomParam("param");
        assertEquals(Collections.singleton(quote.getLong("id")), found.get("sou_quote"));

        // quote is refused for both bills together and for open alone, so no operation is recorded
        // and three messages appear across tip and message; only sealed goes through, with
        // quote_source sou in the operation's option map.
        run(view, "quote", open, sealed);
        run(view, "quote", open);
        assertEquals(0, Store.get().operations.size());
        assertEquals(3, view.getMessages("tip").size() + view.getMessages("message").size());
        run(view, "quote", sealed);
        assertEquals("sou", ((Map<?, ?>) Store.get().operations.get(0).get("option")).get("quote_source"));
    }
}
