/*
 * Checks the sou_comparedetail page opened for inquiry INQ-1. seed marks both fixture quotes with
 * totalinquiry, lists both suppliers on the inquiry, and saves two pbd_tableconfig schemes under
 * app "sou", one for sou_quote and one for bd_supplier. Each scheme has a merge column "k" and a
 * value column "v", which the page's two custom controls render as JSON rows. The tests cover the
 * highest and lowest total amounts with their suppliers, the comparison tables, the
 * cost-comparison form shown when the inquiry enables cost items, the latest quote of a supplier
 * replacing its earlier ones, and reloading and exporting a table through custom events.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouCompareDetailPluginTest {
    private CompareToolFixture f;

    /**
     * Saves an enabled table scheme for the entity with a merge column "k" filled from mergePro
     * and a value column "v" filled from valuePro.
     */
    private static void scheme(DynamicObject app, String entity, String mergePro, String valuePro) {
        DynamicObject scheme = obj("pbd_tableconfig", "number", entity, "bizobject", entity, "enable", "1", "bizappid", app);
        set(scheme.getDynamicObjectCollection("columnentry").addNew(), "columnkey", "k", "columntype", "merge", "columnpro", mergePro);
        set(scheme.getDynamicObjectCollection("columnentry").addNew(), "columnkey", "v", "columnpro", valuePro);
        save(scheme);
    }

    /**
     * The control holds its data as a JSON string; only its "rows" array is returned, as text, for
     * substring or exact comparison.
     */
    private static String rows(FormView view, String control) {
        return JSON.parseObject((String) ((CustomControl) view.getControl(control)).getData()).getJSONArray("rows").toString();
    }

    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sou_comparedetail");
        p.setCustomParam("inquiryno", "INQ-1");
        return FormHost.open(p);
    }

    @BeforeEach
    void seed() {
        f = new CompareToolFixture();
        for (DynamicObject quote : new DynamicObject[]{f.quoteA, f.quoteB}) {
            // Both quotes are saved with totalinquiry set, and the amount totals asserted below
            // are computed from these quotes.
            save(set(quote, "totalinquiry", true));
        }
        for (DynamicObject sup : new DynamicObject[]{f.supA, f.supB}) {
            set(f.inquiry.getDynamicObjectCollection("entryentity").addNew(), "supplier", sup);
        }
        save(f.inquiry);
        DynamicObject app = save(obj("bos_devportal_bizapp", "number", "sou"));
        scheme(app, "sou_quote", "supplier.name", "materialentry.taxprice");
        scheme(app, "bd_supplier", "name", "id");
    }

    @Test
    void totalsTablesAndCostComparison() {
        DynamicObject model = save(obj("pbd_costmodel", "number", "CM"));
        set(f.inquiry, "enablecostitem", true);
        DynamicObject model2 = save(obj("pbd_costmodel", "number", "CM2"));
        set(f.inquiry.getDynamicObjectCollection("materialentry").get(0), "costmodel", model, "materialnametext", "钢板");
        DynamicObject wire = save(obj("bd_material", "number", "M2", "name", "钢丝", "modelnum", "φ2"));
        set(f.inquiry.getDynamicObjectCollection("materialentry").addNew(), "material", wire, "costmodel", model2,
                "materialnametext", "钢丝");
        save(f.inquiry);
        DynamicObject cost = save(obj("pbd_costquobill", "costmodel", model,
                "quobillentryid", f.quoteA.getDynamicObjectCollection("materialentry").get(0).getString("id")));
        FormView view = open();
        // Tax prices 113 and 101.7 times quantity 10 give 1130 for 甲 as the highest and 1017.0 for
        // 乙 as the lowest.
        assertEquals("1130 甲 1017.0 乙", view.getModel().getValue("maxtaxamt") + " " + ((Label) view.getControl("maxsup")).getText()
                + " " + view.getModel().getValue("mintaxamt") + " " + ((Label) view.getControl("minsup")).getText());
        assertEquals(f.curr.getPkValue(), view.getModel().getValue("currency_id"));
        // The rows follow seq order, with the supplier name in the merge column "k" and the tax
        // price in "v" without trailing zeros.
        assertEquals("[{\"v\":\"113\",\"k\":\"甲\",\"seq\":1},{\"v\":\"101.7\",\"k\":\"乙\",\"seq\":2}]",
                rows(view, "customcontrolap"));
        assertTrue(rows(view, "supcustomcontrolap").contains("\"k\":\"乙\""));
        assertTrue(view.isVisible("costlisttab"));
        // Enabling cost items shows the cost tab and opens pbd_costbillcompare with the ids of the
        // linked cost bills and the line's cost model.
        FormView spread = view.getLastShownForm();
        assertEquals("pbd_costbillcompare [" + cost.getPkValue() + "] " + model.getPkValue(), spread.getEntityId() + " "
                + spread.getFormShowParameter().getCustomParam("costquobills") + " "
                + spread.getFormShowParameter().getCustomParam("costmodelid"));
        // The material combo lists both material lines and starts on the first, M1.
        assertEquals("2 M1", ((ComboEdit) view.getControl("material")).getComboItems().size() + " "
                + view.getModel().getValue("materialnumber"));
        view.setValue("material", f.inquiry.getDynamicObjectCollection("materialentry").get(1).getString("id"));
        spread = view.getLastShownForm();
        assertEquals("M2 φ2 null " + model2.getPkValue(), view.getModel().getValue("materialnumber") + " "
                + view.getModel().getValue("materialmodel") + " " + spread.getFormShowParameter().getCustomParam("costquobills")
                + " " + spread.getFormShowParameter().getCustomParam("costmodelid"));
    }

    @Test
    void aSuppliersLatestQuoteCounts() {
        // A second quote from 甲 at tax price 95, audited a minute later, replaces the earlier one:
        // 95 × 10 = 950 becomes the lowest, and 乙's 1017.0 becomes the highest.
        DynamicObject later = f.quote(f.inquiry, f.supA, "85", "95");
        save(set(later, "totalinquiry", true, "auditdate", new Date(System.currentTimeMillis() + 60000)));
        FormView view = open();
        assertEquals("1017.0 乙 950 甲", view.getModel().getValue("maxtaxamt") + " " + ((Label) view.getControl("maxsup")).getText()
                + " " + view.getModel().getValue("mintaxamt") + " " + ((Label) view.getControl("minsup")).getText());
    }

    @Test
    void tablesReloadAndExport() {
        FormView view = open();
        // Without enablecostitem the cost comparison form is never shown.
        assertFalse(view.getShownForms().stream().anyMatch(v -> v.getEntityId().equals("pbd_costbillcompare")));
        ((CustomControl) view.getControl("customcontrolap")).setData(null);
        ((CustomControl) view.getControl("supcustomcontrolap")).setData(null);
        // After the data is cleared, each control's "getData" event rebuilds its rows.
        view.customEvent("customcontrolap", "getData", "{}");
        view.customEvent("supcustomcontrolap", "getData", "{}");
        assertTrue(rows(view, "customcontrolap").contains("101.7") && rows(view, "supcustomcontrolap").contains("甲"));
        // "exportToExcel" stores one file and sends a "download" client action as the first
        // action.
        view.customEvent("customcontrolap", "exportToExcel", null);
        assertEquals("download", view.getClientActions().get(0)[0]);
        assertEquals(1, Store.get().files.size());
    }
}
