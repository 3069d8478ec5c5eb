package kd.scm.sou.formplugin.edit;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.CompareToolFixture;

class ScratchTest {
    @Test
    void run() {
        CompareToolFixture f = new CompareToolFixture();
        f.open().invokeOperation("tocompare");
        DynamicObject bill = Store.get().all("sou_compare").iterator().next();
        System.out.println("BILL " + bill.values());
        for (DynamicObject r : bill.getDynamicObjectCollection("materialentry")) System.out.println("ROW " + r.values());
        for (DynamicObject r : bill.getDynamicObjectCollection("quoentry")) System.out.println("QROW " + r.values());
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sou_compare");
        p.setPkId(bill.getPkValue());
        FormView v = FormHost.open(p);
        System.out.println("MSG " + v.getMessages());
    }
}
