package scratch;

import java.math.BigDecimal;
import java.util.Date;
import org.junit.jupiter.api.Test;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ScratchTest {
    static DynamicObject save(DynamicObject o) { SaveServiceHelper.save(new DynamicObject[]{o}); return o; }
    static DynamicObject obj(String e) { return BusinessDataServiceHelper.newDynamicObject(e); }

    @Test
    void run() {
        Store.reset();
        DynamicObject cny = obj("bd_currency"); cny.set("priceprecision", 2); save(cny);
        DynamicObject table = save(obj("bd_exratetable"));
        DynamicObject org = obj("bos_org"); org.set("fispurchase", true); org.set("basecurrency", cny.getLong("id")); org.set("exratetable", table.getLong("id")); save(org);
        RequestContext.get().setOrgId(org.getLong("id"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sou_inquiry");
        FormView v = FormHost.open(p);
        System.out.println("org=" + v.getModel().getValue("org") + " loccurr=" + v.getModel().getValue("loccurr") + " ratedate=" + v.getModel().getValue("ratedate"));
        v.getModel().setValue("org", org.getLong("id"));
        System.out.println("tab=" + ((Tab) v.getControl("status_tabap")).getCurrentTab());
        DynamicObject unit = save(obj("bd_measureunit"));
        DynamicObject mat = obj("bd_material"); mat.set("baseunit", unit); mat.set("name", "M1"); save(mat);
        v.getModel().createNewEntryRow("materialentry");
        v.getModel().createNewEntryRow("materialentry");
        v.setValue("material", mat.getLong("id")); 
        System.out.println("row=" + v.getModel().getEntryRowEntity("materialentry", 0));
        v.getModel().setValue("qty", new BigDecimal("5"), 1);
        System.out.println("cur=" + v.getModel().getEntryCurrentRowIndex("materialentry") + " row1=" + v.getModel().getEntryRowEntity("materialentry", 1));
        System.out.println("msgs=" + v.getMessages());
    }
}
