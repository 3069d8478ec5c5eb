/*
 * Exercises the form that starts a new quoting round on an inquiry. Every test starts from the
 * same store: inquiry XJ-1 in round 1 with an end date already passed, two material lines, four
 * supplier rows and one quote from supplier A. The helpers build bills from field/value pairs,
 * open the round form with the parameters an inquiry or a compare bill would pass, and press
 * confirm. The tests cover what the form loads, what changing a row's supplier fills in, the order
 * in which confirm refuses, and what a successful confirm writes back.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.sou.common.helper.CompareInfoHelper;

class SouTurnsQuotePluginTest {
    /**
     * One day in milliseconds, used to put an end date a day before or after the current time.
     */
    private static final long DAY = 86400000L;
    private DynamicObject supA;
    private DynamicObject inquiry;

    @BeforeEach
    void seed() {
        Store.reset();
        supA = supplier("A", true);
        // Supplier A's business partner is linked to user 7, the only receiver expected for the
        // round message in the last test.
        save(put(obj("bos_bizpartneruser"), "bizpartner", supA.get("bizpartner"), "user", 7L));
        inquiry = put(obj("sou_inquiry"), "billno", "XJ-1", "billstatus", "C", "bizstatus", "B", "turns", "1",
                "enddate", new Date(System.currentTimeMillis() - DAY), "org", save(obj("bos_org")),
                "person", save(obj("bd_operator")));
        for (String name : new String[]{"M1", "M2"}) {
            put(inquiry.getDynamicObjectCollection("materialentry").addNew(), "entrybizstatus", "B", "materialnametext", name);
        }
        // Supplier rows: B and A are enabled, Off is disabled, and Out is enabled but marked C in
        // supplierbizstatus. Only A gets a quoter, and the round form is expected to list just A
        // and B.
        for (DynamicObject sup : new DynamicObject[]{supplier("B", true), supA, supplier("Off", false), supplier("Out", true)}) {
            put(inquiry.getDynamicObjectCollection("entryentity").addNew(), "supplier", sup,
                    "supplierbizstatus", "Out".equals(sup.getString("name")) ? "C" : "",
                    "quoter", sup == supA ? save(obj("bos_user")) : null);
        }
        save(inquiry);
        // A's quote totals 113, which shows up as A's taxamount on the round form.
        DynamicObject quote = put(obj("sou_quote"), "inquiryno", "XJ-1", "supplier", supA, "billstatus", "C",
                "sumtaxamount", new BigDecimal("113"));
        quote.getDynamicObjectCollection("materialentry").addNew().set("entrystatus", "A");
        save(quote);
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Reads the values as name/value pairs, so an odd count makes values[i + 1] run past the end
     * and throw.
     */
    private static DynamicObject put(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject supplier(String name, boolean enable) {
        return save(put(obj("bd_supplier"), "name", name, "enable", enable, "bizpartner", save(obj("bd_bizpartner"))));
    }

    /**
     * Line ids exist only after seed saves the inquiry, so this works only after seeding.
     */
    private long line(int i) {
        return inquiry.getDynamicObjectCollection("materialentry").get(i).getLong("id");
    }

    private DynamicObject compare(String billstatus) {
        DynamicObject compare = put(obj("sou_compare"), "billno", "BJ-1", "inquiryno", "XJ-1", "billstatus", billstatus);
        put(compare.getDynamicObjectCollection("materialentry").addNew(), "inquiryid", inquiry.getLong("id"),
                "inquiryentryid", line(0));
        return save(compare);
    }

    /** As the inquiry edit and list open the form; with lines and "compare" as the compare bill does. */
    private static FormView open(boolean withLines, Long... lines) {
        Map<String, Object> params = CompareInfoHelper.wrapTurnParam("XJ-1", new HashSet<>(Arrays.asList(lines)), "新一轮");
        // Starts from the helper's map and strips success. Without lines, the entry ids are also
        // removed and the operation name is set. With lines, source is set to compare, which is
        // what locks the passed lines in the first test.
        params.remove("success");
        if (withLines) {
            params.put("source", "compare");
        } else {
            params.remove("inquiryEntryIds");
            params.put("operateName", "新一轮");
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sou_inquiryturns");
        params.forEach(param::setCustomParam);
        return FormHost.open(param);
    }

    /**
     * Fills in the three things confirm checks: an end date a day ahead, a note, and a selected
     * first supplier row.
     */
    private static FormView ready(FormView view) {
        view.setValue("enddate", new Date(System.currentTimeMillis() + DAY));
        view.setValue("note", "again");
        ((EntryGrid) view.getControl("entrysupplier")).select(0);
        return view;
    }

    /**
     * Returns the latest tip on the view, or null if none was ever shown, so a click that adds no
     * tip still returns the previous one.
     */
    private static String confirm(FormView view) {
        view.clickItem("toolbarap", "bar_confirm", "confirm");
        List<String> tips = view.getMessages("tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    @Test
    void theRoundFormShowsTheInquiryItsEnabledSuppliersQuotedFirstAndTheLinesChosenOnACompareBillLocked() {
        // Opened without lines, so no material line is listed, and turns steps from 1 to 2.
        DynamicObject form = open(false, line(0)).getModel().getDataEntity();

        assertEquals("XJ-1", form.getString("billno"));
        assertEquals("2", form.getString("turns"));
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entrysupplier");
        assertEquals(Arrays.asList("A", "B"), rows.stream().map(r -> r.getDynamicObject("suppliernumber")
                .getString("name")).collect(Collectors.toList()));
        // Row 0 is A with status B and its quote total 113, and row 1 is B with status A, which
        // concatenates to B113A.
        assertEquals("B113A", rows.get(0).getString("supplierbizstatus")
                + rows.get(0).getBigDecimal("taxamount").intValue() + rows.get(1).getString("supplierbizstatus"));
        assertTrue(form.getDynamicObjectCollection("entryspecify").isEmpty());

        // Opened as a compare bill opens it, the form lists only the passed line and locks the
        // line field and its toolbar.
        FormView view = open(true, line(1));
        DynamicObjectCollection lines = view.getModel().getEntryEntity("entryspecify");
        assertEquals(1, lines.size());
        assertEquals(line(1), lines.get(0).getLong("inquiryentry_id"));
        assertFalse(view.isEnable("inquiryentry"));
        assertFalse(view.isVisible("adspecifytoolbarap"));
    }

    @Test
    void aSupplierChosenOnARowTakesItsInquiryDataAndTheLookupLeavesOutListedPartners() {
        FormView view = open(false, line(0));
        int row = view.getModel().createNewEntryRow("entrysupplier");
        // Choosing supplier A on a new row copies A's row data, including status B.
        view.getModel().setValue("suppliernumber", supA.getPkValue(), row);
        assertEquals("B", view.getModel().getValue("supplierbizstatus", row));
        // Switching to row 1's supplier, B, copies B's status A, a zero amount and no quoter, so
        // the values left from A are overwritten.
        view.getModel().setValue("suppliernumber", view.getModel().getValue("suppliernumber_id", 1), row);
        assertEquals("A", view.getModel().getValue("supplierbizstatus", row));
        assertEquals(0, ((BigDecimal) view.getModel().getValue("taxamount", row)).signum());
        assertNull(view.getModel().getValue("quoter", row));
        // A supplier that is not on the inquiry leaves the row's status at A.
        view.getModel().setValue("suppliernumber", supplier("New", true).getPkValue(), row);
        assertEquals("A", view.getModel().getValue("supplierbizstatus", row));

        // The lookup leaves out suppliers already on the form's rows, including New just set, so
        // only Off and Out remain.
        List<QFilter> filters = view.openF7("suppliernumber", row).getListFilterParameter().getQFilters();
        assertEquals(Arrays.asList("Off", "Out"), QueryServiceHelper.query("bd_supplier", "name",
                filters.toArray(new QFilter[0])).stream().map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void confirmingIsRefusedUntilTheRoundIsComplete() {
        FormView view = open(false, line(0), line(1));
        // Checks run in this order: end date, a selected supplier, a reason note, then material
        // lines already on a compare bill. Fixing each one exposes the next.
        assertEquals("报价截止时间必须大于当前时间。", confirm(view));
        view.setValue("enddate", new Date(System.currentTimeMillis() + DAY));
        assertEquals("请选择供应商进行重新报价。", confirm(view));
        ((EntryGrid) view.getControl("entrysupplier")).select(0);
        assertEquals("原因说明不能为空。", confirm(view));
        // A compare bill in status B holding M1 blocks the round, both from the inquiry and when
        // the form is opened from the compare bill.
        compare("B");
        view.setValue("note", "again");
        assertEquals("物料“M1”已存在于比价单（编号：BJ-1）中，不允许新一轮。", confirm(view));
        view = ready(open(true, line(0)));
        assertTrue(confirm(view).startsWith("物料“M1”已存在于比价单（编号：BJ-1）中"));
        // No refused confirm ran any operation.
        assertTrue(Store.get().operations.isEmpty());
    }

    @Test
    void confirmingReopensTheInquiryForTheChosenSuppliersAndTellsThem() {
        // A compare bill in status A does not block, and after confirm its line is expected to be
        // marked negotiable.
        DynamicObject compare = compare("A");
        FormView view = ready(open(true, line(0), line(1)));
        ((EntryGrid) view.getControl("entrysupplier")).select(0, 1);
        view.getModel().setValue("latestpricingnotes", "cheaper", 0);
        AttachmentPanel panel = view.getControl("attachmentpanel");
        // u2 is uploaded and then removed, so only u1 should be saved as an attachment.
        panel.upload(Collections.singletonMap("uid", "u1"), Collections.singletonMap("uid", "u2"));
        panel.remove(Collections.singletonMap("uid", "u2"));

        confirm(view);

        DynamicObject reopened = BusinessDataServiceHelper.loadSingle(inquiry.getPkValue(), "sou_inquiry");
        // The inquiry moves to status A in round 2 and every material line follows. Row notes land
        // by position, so only the first line gets one, and both selected suppliers get round-2
        // rows.
        assertEquals("A2", reopened.getString("bizstatus") + reopened.getString("turns"));
        assertEquals(Arrays.asList("cheaper", ""), reopened.getDynamicObjectCollection("materialentry").stream()
                .map(r -> r.getString("latestpricingnotes")).collect(Collectors.toList()));
        for (DynamicObject line : reopened.getDynamicObjectCollection("materialentry")) {
            assertEquals("A2", line.getString("entrybizstatus") + line.getString("newestturns"));
        }
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), reopened.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> "2".equals(r.getString("entryturns")))
                .map(r -> r.getDynamicObject("supplier").getString("name")).collect(Collectors.toSet()));
        assertEquals("again", reopened.getDynamicObjectCollection("entrylog").get(0).getString("lognote"));
        assertTrue(BusinessDataServiceHelper.loadSingle(compare.getPkValue(), "sou_compare")
                .getDynamicObjectCollection("materialentry").get(0).getBoolean("negotiable"));
        assertEquals(Collections.singletonList("u1"), Store.get().all("bd_attachment").stream()
                .map(a -> a.getString("uid")).collect(Collectors.toList()));
        // Only user 7 is expected as receiver, even though B was also selected, since only A's
        // partner was linked to a user in seed.
        assertEquals(Collections.singletonList(7L), Store.get().messages.get(0).get("receivers"));
        assertEquals("sendmsgforturns", Store.get().operations.get(Store.get().operations.size() - 1).get("key"));
    }
}
