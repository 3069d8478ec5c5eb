/*
 * Checks inquiry termination through the sou_inquiryend dialog, opened from the inquiry's
 * "terminate" operation or directly with inquiryBillId. The terminate helper fills in the result
 * and suggestion, confirms, and answers Yes to the confirmation prompt. Result "A" ends the
 * inquiry, its latest supplier row and its material lines, and messages the suppliers. Another
 * result only records the decision and dispatches a service call.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInquiryEndPluginTest {
    private DynamicObject bill;

    @BeforeEach
    void seed() {
        Store.reset();
        DynamicObject partner = saved("bd_bizpartner");
        DynamicObject supplier = saved("bd_supplier", "bizpartner", partner);
        bill = inquiry("C", "B", "supscope", "2", "person", saved("bd_operator", "name", "buyer"));
        // The same supplier appears twice with entrycount 1 and 2; only the row with the higher
        // count is ended below.
        row(bill, "entryentity", "supplier", supplier, "entrycount", 1);
        row(bill, "entryentity", "supplier", supplier, "entrycount", 2);
        row(bill, "materialentry", "entrybizstatus", "B");
        save(bill);
        // User 31 is the admin of the supplier's partner and is expected among the message
        // receivers.
        saved("bos_bizpartneruser", "bizpartner", partner.getLong("id"), "user", 31L, "isadmin", true);
        // The quote's creator, 41, is the other expected receiver.
        DynamicObject quote = obj("quo_quote", "inquiryno", "XJ-1", "billstatus", "C", "bizpartner", 7L, "creator", 41L);
        row(quote, "materialentry", "entrystatus", "A");
        save(quote);
    }

    private static FormView terminate(FormView dialog, String result) {
        dialog.setValue("result", result);
        dialog.setValue("suggestion", "why");
        dialog.invokeOperation("confirm");
        dialog.answerConfirm(MessageBoxResult.Yes);
        return dialog;
    }

    @Test
    void terminatingEndsTheInquiryItsLatestSupplierRowsAndLinesAndTellsTheSuppliers() {
        FormView inquiry = bill("sou_inquiry", bill.getPkValue());
        inquiry.invokeOperation("terminate");
        assertTrue(terminate(inquiry.getLastShownForm(), "A").isClosed());

        assertEquals("E", inquiry.getModel().getValue("bizstatus"));
        DynamicObject ended = reload(bill);
        assertEquals("why", ended.getString("terminate"));
        assertNotNull(ended.getDate("decidedate"));
        // Only the second supplier row, with entrycount 2, is set to "E".
        assertEquals(Arrays.asList(null, "E"), column(ended.getDynamicObjectCollection("entryentity"), "supplierbizstatus"));
        assertEquals("E", ended.getDynamicObjectCollection("materialentry").get(0).getString("entrybizstatus"));
        Map<String, Object> message = Store.get().messages.get(0);
        assertEquals(new HashSet<>(Arrays.asList(31L, 41L)), new HashSet<>((List<?>) message.get("receivers")));
        assertEquals("buyer", message.get("senderName"));
        // The final recorded operation is the end notice, "sendmsgforend".
        assertEquals("sendmsgforend", Store.get().operations.get(Store.get().operations.size() - 1).get("key"));

        // Terminating an inquiry that is already ended is refused with one error, and the dialog
        // stays open.
        FormView again = terminate(form("sou_inquiryend", "inquiryBillId", bill.getPkValue()), "A");
        assertFalse(again.isClosed());
        assertEquals(1, again.getMessages("error").size());
    }

    @Test
    void anotherResultRecordsTheDecisionOnly() {
        // An enabled "EAS" API config makes result "B" dispatch souBillDelete, besides saving
        // bizstatus "B" and the suggestion.
        saved("pbd_apiconfig", "number", "EAS", "enable", true);
        terminate(form("sou_inquiryend", "inquiryBillId", bill.getPkValue()), "B");
        DynamicObject decided = reload(bill);
        assertEquals(Arrays.asList("B", "why"), Arrays.asList(decided.get("bizstatus"), decided.get("terminate")));
        assertEquals("scm.eas.EasApiService.souBillDelete", Store.get().dispatched.get(0).get("service"));
    }
}
