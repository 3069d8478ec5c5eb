/*
 * Checks that saving inquiries and bid bills through the save operation writes back to the
 * purchase requisition line they are drawn from. The write-back covers the reserved base quantity
 * (jointracesourcebaseqty), tracesourcestatus and tracesourcetype on the line, and inquirystatus
 * on the header. seed rebuilds a two-line requisition before each test and sets scm.platform, and
 * clear removes the property again so it does not reach other tests. Every result is read by
 * reloading the requisition from the store.
 */
package kd.scm.sou.formplugin.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WriteBackPlugInTest {
    private DynamicObject requisition;

    @BeforeEach
    void seed() {
        Store.reset();
        // Each test runs with this property set except nothingIsTracedOffTheGalaxyPlatform, which
        // clears it to check the other case.
        System.setProperty("scm.platform", "xkgalaxy");
        requisition = BusinessDataServiceHelper.newDynamicObject("pm_purapplybill");
        requisition.getDynamicObjectCollection("billentry").addNew().set("baseqty", new BigDecimal("100"));
        requisition.getDynamicObjectCollection("billentry").addNew().set("baseqty", new BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[]{requisition});
    }

    @AfterEach
    void clear() {
        System.clearProperty("scm.platform");
    }

    /** A bill of the entity with one line of basicqty drawn from the requisition's first line. */
    private DynamicObject target(String entity, String statusField, String status, String lineStatus) {
        // statusField is bizstatus for inquiries and bidstatus for bid bills.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set(statusField, status);
        DynamicObject line = bill.getDynamicObjectCollection("materialentry").addNew();
        DynamicObject srcLine = requisition.getDynamicObjectCollection("billentry").get(0);
        line.set("basicqty", new BigDecimal("30"));
        line.set("prentryid", srcLine.getLong("id"));
        line.set("entrybizstatus", lineStatus);
        // prentryid and the BFRowId both point at the requisition's first line, and the 30 is
        // drawn against that line's 100.
        Links.add(line, "materialentry", new BFRowId("pm_purapplybill", requisition.getLong("id"), srcLine.getLong("id")));
        return bill;
    }

    private static void save(String entity, DynamicObject bill) {
        // The bill goes through the save operation by key with default options, which is the path
        // the write-back is checked on.
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{bill}, OperateOption.create());
    }

    private DynamicObject requisition() {
        return BusinessDataServiceHelper.loadSingle(requisition.getPkValue(), "pm_purapplybill");
    }

    @Test
    void savingAnInquiryReservesTheRequisitionQuantityAndMarksTheLineTracing() {
        save("sou_inquiry", target("sou_inquiry", "bizstatus", "A", "A"));

        DynamicObject req = requisition();
        DynamicObject line = req.getDynamicObjectCollection("billentry").get(0);
        // The inquiry's whole 30 is expected to be reserved on the linked line.
        assertEquals(0, new BigDecimal("30").compareTo(line.getBigDecimal("jointracesourcebaseqty")));
        assertEquals("TRACING", line.getString("tracesourcestatus"));
        assertEquals("INQUIRY", line.getString("tracesourcetype"));
        assertEquals("A", req.getString("inquirystatus"));
    }

    @Test
    void inquiryStatusRulesDecideTracedAndTheHeaderStatus() {
        // With its line at D, the inquiry is expected to make the trace TRACED and the requisition
        // header B.
        DynamicObject done = target("sou_inquiry", "bizstatus", "A", "D");
        save("sou_inquiry", done);
        assertEquals("TRACED", requisition().getDynamicObjectCollection("billentry").get(0).getString("tracesourcestatus"));
        assertEquals("B", requisition().getString("inquirystatus"));

        // A second inquiry at A on the same line adds its 30, giving 30 + 30 = 60, and the line is
        // expected to go back to TRACING although the first inquiry's line is at D.
        save("sou_inquiry", target("sou_inquiry", "bizstatus", "A", "A"));
        assertEquals("TRACING", requisition().getDynamicObjectCollection("billentry").get(0).getString("tracesourcestatus"));
        assertEquals(0, new BigDecimal("60").compareTo(
                requisition().getDynamicObjectCollection("billentry").get(0).getBigDecimal("jointracesourcebaseqty")));
    }

    @Test
    void anEndedInquiryReleasesItsQuantityAndClearsTheTrace() {
        DynamicObject inquiry = target("sou_inquiry", "bizstatus", "A", "A");
        save("sou_inquiry", inquiry);
        // Resaving the same inquiry with bizstatus E is expected to release its 30, leaving zero.
        // Both statuses are expected to become a single space rather than the empty string.
        inquiry.set("bizstatus", "E");
        save("sou_inquiry", inquiry);

        DynamicObject req = requisition();
        DynamicObject line = req.getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, line.getBigDecimal("jointracesourcebaseqty").signum());
        assertEquals(" ", line.getString("tracesourcestatus"));
        assertEquals(" ", req.getString("inquirystatus"));
    }

    @Test
    void aBidBillTracesByItsBidStatusAndReleasesWhenItFails() {
        // The line status is empty here, so bidstatus alone decides: E is expected to give TRACED
        // and type BIDDING.
        DynamicObject bid = target("sou_bidbill", "bidstatus", "E", "");
        save("sou_bidbill", bid);
        DynamicObject line = requisition().getDynamicObjectCollection("billentry").get(0);
        assertEquals("TRACED", line.getString("tracesourcestatus"));
        assertEquals("BIDDING", line.getString("tracesourcetype"));
        assertEquals(0, new BigDecimal("30").compareTo(line.getBigDecimal("jointracesourcebaseqty")));

        // Resaving the same bid bill with bidstatus G is expected to bring the reserved quantity
        // back to zero.
        bid.set("bidstatus", "G");
        save("sou_bidbill", bid);
        assertEquals(0, requisition().getDynamicObjectCollection("billentry").get(0).getBigDecimal("jointracesourcebaseqty").signum());
    }

    @Test
    void nothingIsTracedOffTheGalaxyPlatform() {
        System.clearProperty("scm.platform");
        // Without the property, the 30 is still expected to be reserved, while tracesourcestatus
        // is expected to stay the empty string.
        save("sou_inquiry", target("sou_inquiry", "bizstatus", "A", "A"));

        DynamicObject line = requisition().getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("30").compareTo(line.getBigDecimal("jointracesourcebaseqty")));
        // This is the empty string, unlike the single space left after a release in
        // anEndedInquiryReleasesItsQuantityAndClearsTheTrace.
        assertEquals("", line.getString("tracesourcestatus"));
    }
}
