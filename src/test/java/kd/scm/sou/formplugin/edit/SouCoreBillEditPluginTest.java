/*
 * Tests edit-plugin behaviour shared by sourcing bills on the in-memory host. Each test starts
 * from an empty Store, seeds base data with the InquirySeed helpers and drives a bill's model. The
 * tests cover the default org of a new bill, the status tab chosen from the inquiry status, row
 * recalculation of material name, base quantity and amounts, and totals after rows are deleted.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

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

    /**
     * The request org is set before the bill opens, and the id of the new bill's org field is
     * returned.
     */
    private static long orgOfNewBill(long currentOrg) {
        RequestContext.get().setOrgId(currentOrg);
        return id(bill("test_corebill", null).getModel().getValue("org"));
    }

    @Test
    void aNewBillTakesTheCurrentOrgWhenItMayPurchaseElseTheFirstPurchaseOrg() {
        // With no purchase org stored, a non-purchase current org gives 0. Once two purchase orgs
        // exist, current org second is kept, while the non-purchase org falls back to first, the
        // earlier saved.
        long other = saved("bos_org").getLong("id");
        assertEquals(0L, orgOfNewBill(other));
        long first = saved("bos_org", "fispurchase", true).getLong("id");
        long second = saved("bos_org", "fispurchase", true).getLong("id");
        assertEquals(second, orgOfNewBill(second));
        assertEquals(first, orgOfNewBill(other));
    }

    @Test
    void theStatusTabFollowsTheInquiryStatusAndLeavesTheBillUnchanged() {
        // Status B selects btab on opening without marking the model changed. Setting bizstatus C
        // and auditing switches the tab to ctab.
        FormView view = bill("sou_inquiry", save(inquiry("B", "B")).getPkValue());
        assertEquals("btab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
        assertFalse(view.getModel().getDataChanged());
        view.getModel().setValue("bizstatus", "C");
        view.invokeOperation("audit");
        assertEquals("ctab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
    }

    @Test
    void lineChangesFocusTheRowFillTheMaterialAndConvertTheBaseQuantity() {
        DynamicObject piece = saved("bd_measureunit");
        long box = saved("bd_measureunit").getLong("id");
        // One box converts to 12 pieces (numerator 12, denominator 1), and piece is bolt's base
        // unit.
        saved("bd_measureunitconv", "srcmuid", box, "desmuid", piece.getLong("id"), "numerator", 12, "denominator", 1);
        DynamicObject material = saved("bd_material", "baseunit", piece, "name", "bolt");
        IDataModel model = bill("sou_inquiry", null).getModel();
        model.createNewEntryRow("materialentry");
        model.createNewEntryRow("materialentry");

        model.setValue("material", material.getLong("id"), 0);
        model.setValue("qty", 2, 0);
        // Editing row 0 makes it the current row, and choosing the material copies its name into
        // materialnametext.
        assertEquals(0, model.getEntryCurrentRowIndex("materialentry"));
        assertEquals("bolt", model.getValue("materialnametext", 0));
        // Qty 2 in the base unit gives basicqty 2, and switching the unit to box gives 2 × 12 =
        // 24.
        assertEquals("2", num(model.getValue("basicqty", 0)));
        model.setValue("unit", box, 0);
        assertEquals("24", num(model.getValue("basicqty", 0)));
        model.setValue("qty", null, 0);
        // Clearing qty sets basicqty to 0 rather than null.
        assertEquals("0", num(model.getValue("basicqty", 0)));

        model.setValue("qty", 5, 1);
        model.setValue("taxrate", 13, 1);
        model.setValue("price", 2, 1);
        // Row 1: price 2 at 13% gives taxprice 2.26, amount 5 × 2 = 10, taxamount 11.3 and tax
        // 1.3. sumtaxamount is 11.3 because row 0 has no price, and the header has no price value.
        assertEquals(Arrays.asList("2.26", "10", "11.3", "1.3", "11.3", null), Arrays.asList(num(model.getValue("taxprice", 1)),
                num(model.getValue("amount", 1)), num(model.getValue("taxamount", 1)), num(model.getValue("tax", 1)),
                num(model.getDataEntity().get("sumtaxamount")), model.getDataEntity().get("price")));
    }

    @Test
    void deletingLinesRecalculatesTheInquiryTotals() {
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        model.setValue("qty", 3, model.createNewEntryRow("materialentry"));
        model.setValue("qty", 4, model.createNewEntryRow("materialentry"));
        // deleteentry removes the current row (qty 3), and sumqty is recomputed to 4 from the
        // remaining row.
        model.setEntryCurrentRowIndex("materialentry", 0);
        view.invokeOperation("deleteentry");
        assertEquals(1, model.getEntryRowCount("materialentry"));
        assertEquals("4", num(model.getDataEntity().get("sumqty")));
    }
}
