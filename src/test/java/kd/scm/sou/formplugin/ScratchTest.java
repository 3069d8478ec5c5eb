package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ScratchTest {
    DynamicObject curr, org, material, unit, rate, supA, supB, inquiry;

    static DynamicObject save(DynamicObject o) { SaveServiceHelper.save(new DynamicObject[]{o}); return o; }
    static DynamicObject obj(String e, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(e);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }

    @BeforeEach
    void seed() {
        Store.reset();
        curr = save(obj("bd_currency", "number", "CNY", "name", "人民币", "priceprecision", 2, "amtprecision", 2));
        org = save(obj("bos_org", "name", "采购部"));
        material = save(obj("bd_material", "number", "M1", "name", "钢板", "isdisposable", false));
        unit = save(obj("bd_measureunits", "name", "个", "precision", 0));
        rate = save(obj("bd_taxrate", "taxrate", new BigDecimal("13")));
        supA = save(obj("bd_supplier", "name", "甲"));
        supB = save(obj("bd_supplier", "name", "乙"));
        inquiry = obj("sou_inquiry", "billno", "INQ-1", "billstatus", "C", "bizstatus", "B", "org", org, "curr", curr,
                "taxtype", "1", "adoptrule", "1", "inquirytitle", "T", "billdate", new Date(), "supscope", "1");
        DynamicObject row = inquiry.getDynamicObjectCollection("materialentry").addNew();
        row.set("material", material); row.set("unit", unit); row.set("qty", new BigDecimal("10")); row.set("entrybizstatus", "B");
        save(inquiry);
        quote("QA", supA, "100", "113");
        quote("QB", supB, "90", "101.7");
    }

    DynamicObject quote(String no, DynamicObject sup, String price, String taxprice) {
        DynamicObject inqRow = inquiry.getDynamicObjectCollection("materialentry").get(0);
        BigDecimal qty = new BigDecimal("10");
        BigDecimal amount = new BigDecimal(price).multiply(qty), taxamount = new BigDecimal(taxprice).multiply(qty);
        DynamicObject q = obj("sou_quote", "billno", no, "inquiryno", "INQ-1", "supplier", sup, "curr", curr, "billstatus", "C",
                "auditdate", new Date(), "sumamount", amount, "sumtaxamount", taxamount);
        DynamicObject e = q.getDynamicObjectCollection("materialentry").addNew();
        Object[] kv = {"material", material, "unit", unit, "basicunit", unit, "qty", qty, "basicqty", qty, "price", new BigDecimal(price),
                "taxprice", new BigDecimal(taxprice), "taxrate", new BigDecimal("13"), "taxrateid", rate, "amount", amount,
                "taxamount", taxamount, "tax", taxamount.subtract(amount), "quotecurr", curr, "exrate", BigDecimal.ONE, "entryquotation", "0",
                "srcentryid", String.valueOf(inqRow.getPkValue()), "entrystatus", "A", "inquiryid", inquiry.getPkValue(),
                "inquiryentryid", inqRow.getPkValue()};
        for (int i = 0; i < kv.length; i += 2) e.set((String) kv[i], kv[i + 1]);
        return save(q);
    }

    @Test
    void open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sou_comparetool");
        p.setCustomParam("inquiryno", "INQ-1");
        FormView view = FormHost.open(p);
        System.out.println("MSG " + view.getMessages());
        System.out.println("HEAD " + view.getModel().getDataEntity());
    }
}
