/*
 * Static helpers the inquiry tests use to seed the host store, open bill, form and list views, run
 * operations, and read results back in comparable shapes. Seeding goes through the platform save
 * call and reading through the load and query helpers, so tests see what plugins persisted.
 * inquiry builds an unsaved bill with the fixed number XJ-1 and round 1. Adding its rows and
 * saving it are left to the caller.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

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

/** Seed data, form openings and reads shared by the inquiry tests. */
public final class InquirySeed {

    /**
     * Only static members, so instances are never needed.
     */
    private InquirySeed() {
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new object of the entity with the values given as name, value pairs. */
    public static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs alternate names and values. Values are stored as given, with no number conversion.
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    public static DynamicObject saved(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    /** A new row of the entry with the values given. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... pairs) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    public static DynamicObject reload(DynamicObject obj) {
        // Loads by primary key and the object's own entity name, so changes that plugins stored
        // after the object was built become visible.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    public static Date days(int n) {
        // The product is computed in long, so large n does not overflow int. A negative n gives a
        // past date.
        return new Date(System.currentTimeMillis() + n * 86400000L);
    }

    /** An inquiry "XJ-1" of round "1" with the status codes and values given. */
    public static DynamicObject inquiry(String billstatus, String bizstatus, Object... pairs) {
        // Every call uses the same bill number, which notices and quotes in the tests refer to.
        // The bill is not saved here.
        DynamicObject bill = obj("sou_inquiry", "billno", "XJ-1", "turns", "1");
        bill.set("billstatus", billstatus);
        bill.set("bizstatus", bizstatus);
        // Extra pairs are applied last, so they can also override billno, turns or the two
        // statuses.
        for (int i = 0; i < pairs.length; i += 2) {
            bill.set((String) pairs[i], pairs[i + 1]);
        }
        return bill;
    }

    /** The bill of pk (a new one for null) opened in its edit form with the custom parameters given. */
    public static FormView bill(String formId, Object pk, Object... params) {
        BillShowParameter param = new BillShowParameter();
        param.setPkId(pk);
        return open(param, formId, params);
    }

    /** A form opened with the custom parameters given as name, value pairs. */
    public static FormView form(String formId, Object... params) {
        return open(new FormShowParameter(), formId, params);
    }

    /**
     * Shared by bill and form. It sets the form id and then each name, value pair as a custom
     * parameter.
     */
    private static FormView open(FormShowParameter param, String formId, Object... params) {
        param.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormHost.open(param);
    }

    public static ListView list(String billFormId) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(billFormId);
        // The list opens as bos_list over the given bill form. The cast expects the host to return
        // a ListView.
        return (ListView) FormHost.open(param);
    }

    /** Runs the operation on the view: the form it opened, or null. */
    public static FormShowParameter run(FormView view, String operation) {
        // Compares the last shown form by identity before and after the operation. A form newly
        // shown gives its parameters, and no change, including null before and after, gives null.
        FormView before = view.getLastShownForm();
        view.invokeOperation(operation);
        FormView after = view.getLastShownForm();
        return after == before ? null : after.getFormShowParameter();
    }

    /** The custom parameters of a shown form. */
    public static List<Object> params(FormShowParameter shown, String... keys) {
        // Values come back in the order of the keys asked for.
        return Arrays.stream(keys).map(shown::getCustomParam).collect(Collectors.toList());
    }

    /** The ids of the stored base data an F7 list offers under its filters. */
    public static Set<Long> offered(ListShowParameter f7) {
        // A TreeSet keeps the ids sorted and free of duplicates, so tests can compare them with a
        // fixed set.
        Set<Long> ids = new TreeSet<>();
        // Runs the F7 list's own filters against the stored rows of its entity.
        QueryServiceHelper.query(f7.getBillFormId(), "id",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /** The values of a field on the rows. */
    public static List<Object> column(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /** The id of a base-data value, 0 for none. */
    public static long id(Object value) {
        // Any non-null value that is not a DynamicObject throws ClassCastException.
        return value == null ? 0L : ((DynamicObject) value).getLong("id");
    }

    /** A decimal as plain text without trailing zeros. */
    public static String num(Object value) {
        // For example, 10.00 and 1E+1 both become "10". A null value throws NullPointerException.
        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }
}
