package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.sou.formplugin.CompareToolFixture;

class SouCompareBillEditTest {
    private CompareToolFixture f;
    private DynamicObject bill;

    /** The compare bill the tool makes for INQ-1: ten pieces from B (乙) at 101.7. */
    public static DynamicObject compareBill(CompareToolFixture f) {
        f.open().invokeOperation("tocompare");
        return Store.get().all("sou_compare").iterator().next();
    }

    public static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sou_compare");
        p.setPkId(pk);
        return FormHost.open(p);
    }

    private static String row(FormView view, String... fields) {
        StringBuilder s = new StringBuilder();
        for (String field : fields) {
            Object v = view.getModel().getValue(field, 0);
            s.append(v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : String.valueOf(v)).append(' ');
        }
        return s.toString().trim();
    }

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
        bill = compareBill(f);
    }

    @Test
    void p01NewBillTakesThePurchaseOrgAndStartsUnchanged() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sou_compare");
        FormView view = FormHost.open(p);
        assertEquals(f.org.getPkValue(), view.getModel().getValue("org_id"));
        assertEquals("0", view.getModel().getValue("pushresult"));
        assertEquals("false", view.getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void p02OpenedBillShowsOneColumnPerQuotingSupplier() {
        FormView view = open(bill.getPkValue());
        assertEquals("甲 乙", ((FieldEdit) view.getControl("supquote1")).getCaption().getLocaleValue() + " "
                + ((FieldEdit) view.getControl("supquote2")).getCaption().getLocaleValue());
        assertEquals("113.00 101.70", row(view, "supquote1", "supquote2"));
        assertTrue(view.isVisible("supquote2"));
        assertFalse(view.isVisible("supquote3"));
        assertEquals("[" + f.supA.getPkValue() + "," + f.supB.getPkValue() + "]",
                view.getPageCache().get(bill.getDynamicObjectCollection("materialentry").get(0).getString("srcentryid")));
        assertEquals("Q-乙", view.getPageCache().get(f.supB.getString("id")));
        assertFalse(view.isVisible("bar_pusheas"));
        assertTrue(view.isVisible("baritemap"));
        assertFalse(view.isVisible("adopttaxamount"));
        assertTrue(view.isVisible("bar_audit"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void p03QuoteRowClickSelectsTheSuppliersMaterialRows() {
        FormView view = open(bill.getPkValue());
        EntryGrid quotes = view.getControl("quoentry");
        EntryGrid materials = view.getControl("materialentry");
        quotes.clickRow(1);
        assertEquals(0, materials.getSelectRows()[0]);
        quotes.clickRow(0);
        assertEquals(1, materials.getSelectRows().length);
    }

    @Test
    void p04ChangedSupplierBringsItsQuote() {
        f.history(f.org, f.supA, "120", 30);
        FormView view = open(bill.getPkValue());
        view.setValue("supplier", f.supA.getPkValue());
        assertEquals("甲 100.00 113 1000.00 1130.00 120.00", row(view, "supplier", "price", "taxprice", "amount", "taxamount",
                "lastwinprice"));
        assertEquals(f.quoteA.getString("id"), row(view, "srcbillid"));
        assertEquals("1130.00 1", view.getModel().getValue("adoptamount", 0) + " " + view.getModel().getValue("isadopt", 0));
    }

    @Test
    void supplierWithoutAUsableQuoteLineIsRefusedWithItsHistory() {
        DynamicObject supC = save(obj("bd_supplier", "name", "丙"));
        DynamicObject quoteC = f.quote(f.inquiry, supC, "95", "107.35");
        quoteC.getDynamicObjectCollection("materialentry").get(0).set("entrystatus", "B");
        save(quoteC);
        set(bill.getDynamicObjectCollection("quoentry").addNew(), "entrysupplier", supC, "quobillno", "Q-丙");
        save(bill);
        f.history(f.org, f.supB, "100", 20);
        f.history(f.org, supC, "150", 10);
        FormView view = open(bill.getPkValue());
        view.setValue("supplier", supC.getPkValue());
        assertEquals("乙 101.7 100.00", row(view, "supplier", "taxprice", "lastwinprice"));
    }
}
