package kd.scm.sou.formplugin;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seed data and form openings shared by the inquiry tests. */
public final class Seed {
    public static final long DAY = 86400000L;

    private Seed() {
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new object of the entity with the values given as name, value pairs. */
    public static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    public static DynamicObject saved(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    public static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    public static Date days(int n) {
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    /** An inquiry "XJ-1" of round "1" with the status codes and values given. */
    public static DynamicObject inquiry(String billstatus, String bizstatus, Object... pairs) {
        DynamicObject bill = obj("sou_inquiry", pairs);
        bill.set("billno", "XJ-1");
        bill.set("billstatus", billstatus);
        bill.set("bizstatus", bizstatus);
        bill.set("turns", "1");
        return bill;
    }

    /** The bill of pk (a new one for null) opened in its edit form. */
    public static FormView bill(String formId, Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(pk);
        return FormHost.open(param);
    }

    /** A form opened with the custom parameters given as name, value pairs. */
    public static FormView form(String formId, Object... params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormHost.open(param);
    }

    /** The ids of the stored base data an F7 list offers under its filters. */
    public static Set<Long> offered(ListShowParameter f7) {
        Set<Long> ids = new TreeSet<>();
        QueryServiceHelper.query(f7.getBillFormId(), "id",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    public static ListView list(String billFormId) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(billFormId);
        return (ListView) FormHost.open(param);
    }
}
