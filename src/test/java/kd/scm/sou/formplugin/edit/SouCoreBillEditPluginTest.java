package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouCoreBillEditPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static long org(boolean purchase) {
        return saved("bos_org", "fispurchase", purchase).getLong("id");
    }

    private static Object orgOfNewBill(long currentOrg) {
        RequestContext.get().setOrgId(currentOrg);
        DynamicObject org = (DynamicObject) bill("test_corebill", null).getModel().getValue("org");
        return org == null ? null : org.getPkValue();
    }

    @Test
    void aNewBillTakesTheCurrentOrgWhenItMayPurchaseElseTheFirstPurchaseOrg() {
        long other = org(false);
        assertNull(orgOfNewBill(other));
        long first = org(true);
        long second = org(true);
        assertEquals(second, orgOfNewBill(second));
        assertEquals(first, orgOfNewBill(other));
    }

    @Test
    void theStatusTabFollowsTheInquiryStatusAndLeavesTheBillUnchanged() {
        DynamicObject stored = save(inquiry("B", "B"));
        FormView view = bill("sou_inquiry", stored.getPkValue());
        assertEquals("btab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
        assertFalse(view.getModel().getDataChanged());

        view.getModel().setValue("bizstatus", "C");
        view.invokeOperation("audit");
        assertEquals("ctab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
    }

    @Test
    void lineChangesFocusTheRowFillTheMaterialAndConvertTheBaseQuantity() {
        DynamicObject piece = saved("bd_measureunit");
        DynamicObject box = saved("bd_measureunit");
        saved("bd_measureunitconv", "srcmuid", box.getLong("id"), "desmuid", piece.getLong("id"), "numerator", 12,
                "denominator", 1);
        DynamicObject material = saved("bd_material", "baseunit", piece, "name", "bolt");
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        model.createNewEntryRow("materialentry");
        model.createNewEntryRow("materialentry");
        model.setEntryCurrentRowIndex("materialentry", 1);

        model.setValue("material", material.getLong("id"), 0);
        model.setValue("qty", 2, 0);
        assertEquals(0, model.getEntryCurrentRowIndex("materialentry"));
        assertEquals("bolt", model.getValue("materialnametext", 0));
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) model.getValue("basicqty", 0)));

        model.setValue("unit", box.getLong("id"), 0);
        assertEquals(0, new BigDecimal(24).compareTo((BigDecimal) model.getValue("basicqty", 0)));
        model.setValue("qty", null, 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("basicqty", 0)));
    }

    @Test
    void deletingLinesRecalculatesTheInquiryTotals() {
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        for (int qty : new int[]{3, 4}) {
            model.setValue("qty", qty, model.createNewEntryRow("materialentry"));
        }
        model.setEntryCurrentRowIndex("materialentry", 0);

        view.invokeOperation("deleteentry");

        assertEquals(1, model.getEntryRowCount("materialentry"));
        assertEquals(0, new BigDecimal(4).compareTo(model.getDataEntity().getBigDecimal("sumqty")));
    }
}
