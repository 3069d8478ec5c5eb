/*
 * Checks that one run of SouInqueryAutoOpenTask ends the inquiries whose enddate passed within the
 * last week, setting their bizstatus and open line statuses to F. Among those, it then sends
 * openbid only for the ones with opentype 1 or 2 and at least one supplier. Every inquiry starts
 * with billstatus C and bizstatus A. Each is reloaded after the run, so the assertions see what
 * the task saved rather than the objects held here.
 */
package kd.scm.sou.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouInqueryAutoOpenTaskTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * enddate is set endedDaysAgo days plus one minute back, so it lies in the past even for 0.
     * For example, 8 gives eight days and a minute, which is outside the week the task looks at.
     */
    private static DynamicObject inquiry(int endedDaysAgo, String opentype, boolean withSupplier, String... lineStatuses) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_inquiry");
        bill.set("billstatus", "C");
        bill.set("bizstatus", "A");
        bill.set("opentype", opentype);
        bill.set("enddate", new Date(System.currentTimeMillis() - endedDaysAgo * 86400000L - 60000L));
        // One material line is added per status given; with no statuses the inquiry has no lines.
        for (String status : lineStatuses) {
            bill.getDynamicObjectCollection("materialentry").addNew().set("entrybizstatus", status);
        }
        // The supplier is saved first, so the supplier entry refers to a stored object.
        if (withSupplier) {
            DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
            SaveServiceHelper.save(new DynamicObject[]{supplier});
            bill.getDynamicObjectCollection("entryentity").addNew().set("supplier", supplier);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sou_inquiry");
    }

    @Test
    void closesInquiriesEndedThisWeekAndOpensTheAutoOpenOnesWithSuppliers() {
        // Each bill after the first differs from it in one or two ways: opentype 2 with an end two
        // days back, opentype 3, no supplier, an end eight days back, or a single line already at
        // C.
        DynamicObject visible = inquiry(1, "1", true, "A", "C");
        DynamicObject sealed = inquiry(2, "2", true, "A");
        DynamicObject manual = inquiry(1, "3", true, "A");
        DynamicObject noSupplier = inquiry(1, "1", false, "A");
        DynamicObject old = inquiry(8, "1", true, "A");
        DynamicObject closed = inquiry(1, "1", true, "C");

        new SouInqueryAutoOpenTask().execute(RequestContext.get(), null);

        DynamicObject ended = reload(visible);
        assertEquals("F", ended.getString("bizstatus"));
        List<String> lines = ended.getDynamicObjectCollection("materialentry").stream()
                .map(r -> r.getString("entrybizstatus")).collect(Collectors.toList());
        // The line at A is expected to become F, while the line already at C keeps its status.
        assertEquals(Arrays.asList("F", "C"), lines);
        assertEquals("F", reload(manual).getString("bizstatus"));
        assertEquals("F", reload(noSupplier).getString("bizstatus"));
        assertEquals("A", reload(old).getString("bizstatus"));
        // An inquiry whose only line is at C is expected to be left at bizstatus A, even though
        // its end date falls within the week.
        assertEquals("A", reload(closed).getString("bizstatus"));

        Map<String, Object> op = Store.get().operations.get(0);
        assertEquals("openbid", op.get("key"));
        List<Object> ids = Arrays.asList((Object[]) op.get("ids"));
        // The manual and noSupplier inquiries are ended but not opened, so openbid carries only
        // two ids. Their order is not fixed, hence containsAll.
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(Arrays.asList(visible.getLong("id"), sealed.getLong("id"))));
    }
}
