package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.sou.common.helper.CompareInfoHelper;

class SouTurnsQuotePluginTest {
    private static final long DAY = 86400000L;
    private DynamicObject supA;
    private DynamicObject supB;
    private DynamicObject inquiry;

    @BeforeEach
    void seed() {
        Store.reset();
        supA = supplier("A", true);
        supB = supplier("B", true);
        DynamicObject user = obj("bos_bizpartneruser");
        user.set("bizpartner", supA.get("bizpartner"));
        user.set("user", 7L);
        save(user);
        inquiry = obj("sou_inquiry");
        inquiry.set("billno", "XJ-1");
        inquiry.set("billstatus", "C");
        inquiry.set("bizstatus", "B");
        inquiry.set("turns", "1");
        inquiry.set("enddate", new Date(System.currentTimeMillis() - DAY));
        DynamicObject org = obj("bos_org");
        org.set("name", "Org");
        inquiry.set("org", save(org));
        inquiry.set("person", save(obj("bd_operator")));
        for (String name : new String[]{"M1", "M2"}) {
            DynamicObject line = inquiry.getDynamicObjectCollection("materialentry").addNew();
            line.set("entrybizstatus", "B");
            line.set("materialnametext", name);
        }
        for (DynamicObject sup : new DynamicObject[]{supB, supA, supplier("Off", false), supplier("Out", true)}) {
            DynamicObject row = inquiry.getDynamicObjectCollection("entryentity").addNew();
            row.set("supplier", sup);
            row.set("entryturns", "1");
            row.set("supplierbizstatus", "Out".equals(sup.getString("name")) ? "C" : "");
        }
        save(inquiry);
        DynamicObject quote = obj("sou_quote");
        quote.set("inquiryno", "XJ-1");
        quote.set("supplier", supA);
        quote.set("billstatus", "C");
        quote.set("sumtaxamount", new BigDecimal("113"));
        quote.getDynamicObjectCollection("materialentry").addNew().set("entrystatus", "A");
        save(quote);
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject supplier(String name, boolean enable) {
        DynamicObject sup = obj("bd_supplier");
        sup.set("name", name);
        sup.set("enable", enable);
        sup.set("bizpartner", save(obj("bd_bizpartner")));
        return save(sup);
    }

    private long line(int i) {
        return inquiry.getDynamicObjectCollection("materialentry").get(i).getLong("id");
    }

    private DynamicObject compare(String billstatus) {
        DynamicObject compare = obj("sou_compare");
        compare.set("billno", "BJ-1");
        compare.set("inquiryno", "XJ-1");
        compare.set("billstatus", billstatus);
        DynamicObject row = compare.getDynamicObjectCollection("materialentry").addNew();
        row.set("inquiryid", inquiry.getLong("id"));
        row.set("inquiryentryid", line(0));
        return save(compare);
    }

    /** As the inquiry edit and list open the form; with lines and "compare" as the compare bill does. */
    private static FormView open(boolean withLines, Long... lines) {
        Map<String, Object> params = CompareInfoHelper.wrapTurnParam("XJ-1", new HashSet<>(Arrays.asList(lines)), "新一轮");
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

    private FormView ready() {
        FormView view = open(false, line(0), line(1));
        view.setValue("enddate", new Date(System.currentTimeMillis() + DAY));
        view.setValue("note", "again");
        ((EntryGrid) view.getControl("entrysupplier")).select(0, 1);
        return view;
    }

    private static String tip(FormView view) {
        List<String> tips = view.getMessages("tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    private static List<String> names(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getDynamicObject(field).getString("name")).collect(Collectors.toList());
    }

    @Test
    void theRoundFormShowsTheInquiryAndItsEnabledSuppliersQuotedFirst() {
        FormView view = open(false, line(0));

        DynamicObject form = view.getModel().getDataEntity();
        assertEquals("XJ-1", form.getString("billno"));
        assertEquals("2", form.getString("turns"));
        assertEquals("Org", form.getDynamicObject("org").getString("name"));
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entrysupplier");
        assertEquals(Arrays.asList("A", "B"), names(rows, "suppliernumber"));
        assertEquals("B", rows.get(0).getString("supplierbizstatus"));
        assertEquals(0, new BigDecimal("113").compareTo(rows.get(0).getBigDecimal("taxamount")));
        assertEquals("A", rows.get(1).getString("supplierbizstatus"));
        assertTrue(form.getDynamicObjectCollection("entryspecify").isEmpty());
    }

    @Test
    void linesChosenOnACompareBillAreListedAndLocked() {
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
        view.getModel().setValue("suppliernumber", supA.getPkValue(), row);
        assertEquals("B", view.getModel().getValue("supplierbizstatus", row));
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) view.getModel().getValue("taxamount", row)));

        DynamicObject fresh = supplier("New", true);
        view.getModel().setValue("suppliernumber", fresh.getPkValue(), row);
        assertEquals("A", view.getModel().getValue("supplierbizstatus", row));

        ListShowParameter f7 = view.openF7("suppliernumber", row);
        List<QFilter> filters = f7.getListFilterParameter().getQFilters();
        List<String> offered = QueryServiceHelper.query("bd_supplier", "name", filters.toArray(new QFilter[0]))
                .stream().map(r -> r.getString("name")).collect(Collectors.toList());
        assertEquals(Arrays.asList("Off", "Out"), offered);
    }

    @Test
    void confirmingIsRefusedUntilTheRoundIsComplete() {
        FormView view = open(false, line(0), line(1));
        view.clickItem("toolbarap", "bar_confirm", "confirm");
        assertEquals("报价截止时间必须大于当前时间。", tip(view));

        view.setValue("enddate", new Date(System.currentTimeMillis() + DAY));
        view.clickItem("toolbarap", "bar_confirm", "confirm");
        assertEquals("请选择供应商进行重新报价。", tip(view));

        ((EntryGrid) view.getControl("entrysupplier")).select(0);
        view.setValue("note", " ");
        view.clickItem("toolbarap", "bar_confirm", "confirm");
        assertEquals("原因说明不能为空。", tip(view));

        compare("B");
        view.setValue("note", "again");
        view.clickItem("toolbarap", "bar_confirm", "confirm");
        assertEquals("物料“M1”已存在于比价单（编号：BJ-1）中，不允许新一轮。", tip(view));
        assertTrue(Store.get().operations.isEmpty());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(inquiry.getPkValue(), "sou_inquiry").getString("turns"));
    }

    @Test
    void confirmingReopensTheInquiryForTheChosenSuppliersAndTellsThem() {
        DynamicObject compare = compare("A");
        FormView view = ready();
        AttachmentPanel panel = view.getControl("attachmentpanel");
        panel.upload(file("u1"), file("u2"));
        panel.remove(file("u2"));

        view.clickItem("toolbarap", "bar_confirm", "confirm");

        DynamicObject reopened = BusinessDataServiceHelper.loadSingle(inquiry.getPkValue(), "sou_inquiry");
        assertEquals("A", reopened.getString("bizstatus"));
        assertEquals("2", reopened.getString("turns"));
        assertTrue(reopened.getDate("enddate").after(new Date()));
        for (DynamicObject line : reopened.getDynamicObjectCollection("materialentry")) {
            assertEquals("A", line.getString("entrybizstatus"));
            assertEquals("2", line.getString("newestturns"));
        }
        List<DynamicObject> round2 = reopened.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> "2".equals(r.getString("entryturns"))).collect(Collectors.toList());
        assertEquals(new HashSet<>(Arrays.asList("A", "B")),
                round2.stream().map(r -> r.getDynamicObject("supplier").getString("name")).collect(Collectors.toSet()));
        assertEquals("again", reopened.getDynamicObjectCollection("entrylog").get(0).getString("lognote"));
        assertTrue(BusinessDataServiceHelper.loadSingle(compare.getPkValue(), "sou_compare")
                .getDynamicObjectCollection("materialentry").get(0).getBoolean("negotiable"));
        assertEquals(Collections.singletonList("u1"), Store.get().all("bd_attachment").stream()
                .filter(a -> a.getLong("ownerid") == inquiry.getLong("id")).map(a -> a.getString("uid"))
                .collect(Collectors.toList()));
        assertEquals(Collections.singletonList(7L), Store.get().messages.get(0).get("receivers"));
        assertEquals("sendmsgforturns", Store.get().operations.get(Store.get().operations.size() - 1).get("key"));
    }

    private static Map<String, Object> file(String uid) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", uid + ".txt");
        file.put("url", "tempfile/" + uid);
        return file;
    }
}
