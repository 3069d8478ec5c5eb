/*
 * Checks that one run of SouBidBillAutoOpenTask picks, out of six saved bid bills, only the two
 * that match its filter and sends them as a single recorded operation. Store.reset runs before
 * each test, so index 0 of the recorded operations is always this run's first operation and never
 * one left over from another test.
 */
package kd.scm.sou.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidBillAutoOpenTaskTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Every bill is saved with billstatus C before the task runs. Its opendate lies openMinutesAgo
     * minutes in the past, and a negative value puts it in the future: -5 gives now plus 300000
     * ms.
     */
    private DynamicObject bidBill(String bidstatus, String checktype, BigDecimal deposit, long openMinutesAgo) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_bidbill");
        bill.set("billstatus", "C");
        bill.set("bidstatus", bidstatus);
        bill.set("checktype", checktype);
        bill.set("cashdeposit", deposit);
        bill.set("opendate", new Date(System.currentTimeMillis() - openMinutesAgo * 60000L));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void startsBiddingOnlyOnDueBillsWithCheckType3AndNoDeposit() {
        // Only the first two bills are expected to be picked. Each of the other four differs from
        // them in one field: checktype 1, a cashdeposit of 100, an opendate five minutes ahead, or
        // bidstatus C.
        DynamicObject due = bidBill("A", "3", BigDecimal.ZERO, 5);
        DynamicObject deadline = bidBill("B", "3", BigDecimal.ZERO, 5);
        bidBill("A", "1", BigDecimal.ZERO, 5);
        bidBill("A", "3", new BigDecimal("100"), 5);
        bidBill("A", "3", BigDecimal.ZERO, -5);
        bidBill("C", "3", BigDecimal.ZERO, 5);

        new SouBidBillAutoOpenTask().execute(RequestContext.get(), null);

        Map<String, Object> op = Store.get().operations.get(0);
        assertEquals("bidstart", op.get("key"));
        assertEquals("sou_bidbill", op.get("entity"));
        // assertArrayEquals compares element by element, so the ids must arrive in the order the
        // bills were saved.
        assertArrayEquals(new Object[]{due.getLong("id"), deadline.getLong("id")}, (Object[]) op.get("ids"));
        assertEquals("false", ((Map<?, ?>) op.get("option")).get("isStrict"));
    }
}
