/*
 * Checks the compare detail form for a bid confirm record. Three table schemes are seeded under
 * one app, and the form is opened for a record made by Seed. The test then reads the JSON rows
 * held by its quote and supplier custom controls, rebuilds them on a getData event and exports
 * them.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.row;
import static kd.scm.sou.formplugin.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.Seed;

class SouBidCompareDetailEditPluginTest {

    private static void scheme(DynamicObject app, String number, String entity, boolean isDefault, String quotemode,
            String mergePro, String valuePro) {
        // The number is also the name. A given quotemode becomes a one-row filter on quotemode in
        // condition_tag; null leaves no condition.
        DynamicObject scheme = obj("pbd_tableconfig", "number", number, "name", number, "bizobject", entity, "enable", "1",
                "bizappid", app, "isdefault", isDefault, "condition_tag",
                quotemode == null ? null : "{\"filterRow\":[{\"fieldName\":\"quotemode\",\"value\":\"" + quotemode + "\"}]}");
        // Column k is the merge column and column v the value column, each bound to the given
        // property path.
        row(scheme, "columnentry", "columnkey", "k", "columnname", "K", "columntype", "merge", "columnpro", mergePro);
        row(scheme, "columnentry", "columnkey", "v", "columnname", "V", "columnpro", valuePro);
        save(scheme);
    }

    private static JSONArray rows(FormView view, String control) {
        // The control data must be a JSON string with a rows array, or parsing fails.
        return JSON.parseObject((String) ((CustomControl) view.getControl(control)).getData()).getJSONArray("rows");
    }

    @Test
    void theDetailShowsTheSchemeMatchingTheBillAndItsSuppliersAndExportsBoth() {
        Seed seed = new Seed();
        DynamicObject app = save(obj("bos_devportal_bizapp", "number", "sou"));
        // PERLINE is the default and matches quote mode 2, and WHOLE matches quote mode 1. The
        // record from seed.cfm("1") is expected to use WHOLE rather than the default, with its two
        // quote rows merged by supplier name.
        scheme(app, "PERLINE", "sou_bidbillcfm", true, "2", "entryentity2.materialrowid", "entryentity2.quotetaxprice");
        scheme(app, "WHOLE", "sou_bidbillcfm", false, "1", "entryentity2.quotesupplier.name", "entryentity2.quoteamount");
        scheme(app, "SUP", "bd_supplier", false, null, "name", "id");
        DynamicObject cfm = seed.cfm("1");

        FormView view = Seed.open("sou_bidbill_comparedetail", "billId", cfm.getString("id"));
        assertEquals("WHOLE", view.getFormShowParameter().getCustomParam("souSchemaNumber"));
        JSONArray quotes = rows(view, "customcontrolap");
        assertEquals(2, quotes.size());
        assertEquals("A", quotes.getJSONObject(0).getString("k"));
        assertEquals("B", rows(view, "supcustomcontrolap").getJSONObject(1).getString("k"));

        ((CustomControl) view.getControl("customcontrolap")).setData(null);
        // After its data is cleared, a getData event must rebuild both rows. exportToExcel then
        // sends a download action and stores an .xlsx file.
        view.customEvent("customcontrolap", "getData", "{}");
        assertEquals(2, rows(view, "customcontrolap").size());
        view.customEvent("customcontrolap", "exportToExcel", null);
        assertEquals("download", view.getClientActions().get(0)[0]);
        assertTrue(Store.get().files.keySet().iterator().next().endsWith(".xlsx"));
    }
}
