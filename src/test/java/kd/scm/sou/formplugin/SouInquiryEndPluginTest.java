package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.form;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.reload;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInquiryEndPluginTest {
    private DynamicObject bill;
    private DynamicObject partner;

    @BeforeEach
    void seed() {
        Store.reset();
        partner = saved("bd_bizpartner");
        DynamicObject supplier = saved("bd_supplier", "bizpartner", partner);
        bill = inquiry("C", "B", "supscope", "2", "person", saved("bd_operator", "name", "buyer"));
        for (int count = 1; count <= 2; count++) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("supplier", supplier);
            row.set("entrycount", count);
        }
        bill.getDynamicObjectCollection("materialentry").addNew().set("entrybizstatus", "B");
        save(bill);
        saved("bos_bizpartneruser", "bizpartner", partner.getLong("id"), "user", 31L, "isadmin", true);
        DynamicObject quote = obj("quo_quote", "inquiryno", "XJ-1", "billstatus", "C", "bizpartner", 7L, "creator", 41L);
        quote.getDynamicObjectCollection("materialentry").addNew().set("entrystatus", "A");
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
        FormView dialog = terminate(inquiry.getLastShownForm(), "A");

        assertTrue(dialog.isClosed());
        assertEquals("E", inquiry.getModel().getValue("bizstatus"));
        DynamicObject ended = reload(bill);
        assertEquals("why", ended.getString("terminate"));
        assertNotNull(ended.getDate("decidedate"));
        assertEquals(Arrays.asList("", "E"), ended.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("supplierbizstatus")).collect(Collectors.toList()));
        assertEquals("E", ended.getDynamicObjectCollection("materialentry").get(0).getString("entrybizstatus"));
        Map<String, Object> message = Store.get().messages.get(0);
        assertEquals(new HashSet<>(Arrays.asList(31L, 41L)), new HashSet<>((List<?>) message.get("receivers")));
        assertEquals("buyer", message.get("senderName"));
        assertEquals("sendmsgforend", Store.get().operations.get(Store.get().operations.size() - 1).get("key"));

        dialog = terminate(form("sou_inquiryend", "inquiryBillId", bill.getPkValue()), "A");
        assertFalse(dialog.isClosed());
        assertEquals(1, dialog.getMessages("error").size());
    }

    @Test
    void anotherResultRecordsTheDecisionOnly() {
        saved("pbd_apiconfig", "number", "EAS", "enable", true);
        terminate(form("sou_inquiryend", "inquiryBillId", bill.getPkValue()), "B");
        DynamicObject decided = reload(bill);
        assertEquals("B", decided.getString("bizstatus"));
        assertEquals("why", decided.getString("terminate"));
        assertEquals("scm.eas.EasApiService.souBillDelete", Store.get().dispatched.get(0).get("service"));
    }
}
