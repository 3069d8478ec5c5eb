/*
 * Checks that SouInquiryTraceUpgradeTask first fills a quote line's inquiryid and inquiryentryid
 * from the BOTP link to its source inquiry line. It then copies that inquiry line id onto the
 * compare lines whose srcentryid names the quote line, and counts what it upgraded under two keys
 * of its custom data. A second, fresh task is run afterwards, and its zero counts show that lines
 * already filled are not upgraded again.
 */
package kd.scm.sou.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouInquiryTraceUpgradeTaskTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Returns the saved object, so a bill can be saved and then kept in one step.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void fillsQuoteLinesFromTheirBotpLinksThenCompareLinesFromTheirQuotes() {
        DynamicObject inquiry = BusinessDataServiceHelper.newDynamicObject("sou_inquiry");
        inquiry.getDynamicObjectCollection("materialentry").addNew();
        // The inquiry is saved before the link is made, so the inquiry and its line already have
        // the ids the BFRowId is built from.
        save(inquiry);
        DynamicObject inquiryLine = inquiry.getDynamicObjectCollection("materialentry").get(0);
        DynamicObject quote = BusinessDataServiceHelper.newDynamicObject("sou_quote");
        quote.set("inquiryno", "XJ-1");
        DynamicObject linked = quote.getDynamicObjectCollection("materialentry").addNew();
        // Only the first quote line is linked to the inquiry line; the second quote line has no
        // link.
        Links.add(linked, "materialentry", new BFRowId("sou_inquiry", inquiry.getLong("id"), inquiryLine.getLong("id")));
        quote.getDynamicObjectCollection("materialentry").addNew();
        save(quote);
        DynamicObject compare = BusinessDataServiceHelper.newDynamicObject("sou_compare");
        compare.getDynamicObjectCollection("materialentry").addNew().set("srcentryid", linked.getString("id"));
        // An empty srcentryid names no quote line, so this compare line has nothing to copy from.
        compare.getDynamicObjectCollection("materialentry").addNew().set("srcentryid", "");
        save(compare);

        SouInquiryTraceUpgradeTask task = new SouInquiryTraceUpgradeTask();
        task.execute(RequestContext.get(), new HashMap<>());

        DynamicObject quoteLine = BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "sou_quote")
                .getDynamicObjectCollection("materialentry").get(0);
        assertEquals(inquiry.getLong("id"), quoteLine.getLong("inquiryid"));
        assertEquals(inquiryLine.getLong("id"), quoteLine.getLong("inquiryentryid"));
        DynamicObject compareLine = BusinessDataServiceHelper.loadSingle(compare.getPkValue(), "sou_compare")
                .getDynamicObjectCollection("materialentry").get(0);
        assertEquals(inquiryLine.getLong("id"), compareLine.getLong("inquiryentryid"));
        // Both counts are expected to be 1, even though each bill has one line that cannot be
        // traced.
        assertEquals(1, task.getCustomData().get("报价单升级条数"));
        assertEquals(1, task.getCustomData().get("比价单升级条数"));

        // A new instance starts with empty custom data, so these zeros come from the stored lines
        // already being filled, not from counters carried over.
        SouInquiryTraceUpgradeTask again = new SouInquiryTraceUpgradeTask();
        again.execute(RequestContext.get(), new HashMap<>());
        assertEquals(0, again.getCustomData().get("报价单升级条数"));
        assertEquals(0, again.getCustomData().get("比价单升级条数"));
    }
}
