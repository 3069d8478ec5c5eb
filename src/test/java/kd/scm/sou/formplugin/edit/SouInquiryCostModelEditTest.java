/*
 * Tests the cost-model behaviour of the inquiry edit form against a store that is cleared before
 * each test. The seed saves a material that belongs to a group and three enabled cost models: one
 * for that material, one for its group and one for material id 1. It also saves an inquiry with
 * cost items enabled and two material rows, where row 0 carries only the material's model and row
 * 1 only the material, and opens the form on the stored bill. Tests then change model values, open
 * F7 lists and run operations. They check hidden grid buttons, message counts and the show
 * parameters of the forms that get opened.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInquiryCostModelEditTest {
    private DynamicObject model;
    private DynamicObject bill;
    private FormView view;

    @BeforeEach
    void seed() {
        // Clears all stored data, so ids and counts in each test come only from this seed.
        Store.reset();
        DynamicObject material = saved("bd_material", "group", saved("bd_materialgroup"));
        model = saved("pbd_costmodel", "enable", "1", "material", material.getLong("id"));
        saved("pbd_costmodel", "enable", "1", "materialgroup", material.getLong("group.id"));
        // The model for material id 1 belongs to neither row's material nor its group, so the row
        // 1 list further down is expected to hold two models rather than three.
        saved("pbd_costmodel", "enable", "1", "material", 1L);
        bill = inquiry("C", "B", "enablecostitem", true);
        row(bill, "materialentry", "costmodel", model);
        row(bill, "materialentry", "material", material);
        view = bill("sou_inquiry", save(bill).getPkValue());
    }

    /**
     * Reports whether the "costmodelview" item is in the hidden set of the "operationcolumnap"
     * operation column for the given row.
     */
    private boolean viewButtonHidden(int row) {
        EntryGrid grid = view.getControl("materialentry");
        return grid.getHiddenOperateItems("operationcolumnap", row).contains("costmodelview");
    }

    @Test
    void theViewButtonFollowsTheRowsCostModelWhichTheOptionAndMaterialClear() {
        // Row 0 starts with its button shown because it has a model, and row 1 starts hidden
        // because it has none. Giving row 1 the model shows the button. Changing row 1's material
        // clears the model and hides the button again. Turning enablecostitem off clears row 0's
        // model as well.
        IDataModel data = view.getModel();
        assertFalse(viewButtonHidden(0));
        assertTrue(viewButtonHidden(1));
        data.setEntryCurrentRowIndex("materialentry", 1);
        data.setValue("costmodel", model.getLong("id"), 1);
        assertFalse(viewButtonHidden(1));
        data.setValue("material", saved("bd_material").getLong("id"), 1);
        assertNull(data.getValue("costmodel", 1));
        assertTrue(viewButtonHidden(1));

        data.setValue("enablecostitem", false);
        assertNull(data.getValue("costmodel", 0));
        assertTrue(viewButtonHidden(0));
    }

    @Test
    void theCostModelListNeedsAMaterialOrNameAndOffersItsModels() {
        // Row 0 has no material, so the cost model F7 opens nothing and adds exactly one message.
        assertNull(view.openF7("costmodel", 0));
        assertEquals(1, view.getMessages("message").size());
        view.getModel().setEntryCurrentRowIndex("materialentry", 1);
        // Row 1 has the material, so it is offered the material's own model and its group's model:
        // 2.
        assertEquals(2, offered(view.openF7("costmodel", 1)).size());
    }

    @Test
    void theBillAndRowCostModelsOpenForASavedBill() {
        // A new, unsaved bill (null pk) opens nothing for costmode.
        assertNull(run(bill("sou_inquiry", null), "costmode"));
        // The bill cost model is linked to the inquiry only through srcbillid holding the bill's
        // id as a string. costmode then opens that record by pk and passes billtype "sou_inquiry".
        DynamicObject billModel = saved("pbd_billcostmodel", "srcbillid", bill.getString("id"));
        BillShowParameter opened = (BillShowParameter) run(view, "costmode");
        assertEquals("pbd_billcostmodel", opened.getFormId());
        assertEquals(billModel.getPkValue(), opened.getPkId());
        assertEquals("sou_inquiry", opened.getCustomParam("billtype"));

        // costmodelview opens the row model's template read-only: billid is the model's pk and
        // isonlyreview is the string "true".
        FormShowParameter template = run(view, "costmodelview");
        assertEquals("pbd_costquotationtmp", template.getFormId());
        assertEquals(model.getPkValue(), template.getCustomParam("billid"));
        assertEquals("true", template.getCustomParam("isonlyreview"));
    }

    @Test
    void theCostQuotesOfOneSelectedLineAreShown() {
        // The first material row's entry id is the key that both the quote entry and the cost
        // quote bill use further down.
        String entryId = bill.getDynamicObjectCollection("materialentry").get(0).getString("id");
        // The first call runs with no row selected and the second with row 0 selected but no
        // quotes yet. Each call adds a message, so there are two in total.
        view.invokeOperation("showcostprice");
        ((EntryGrid) view.getControl("materialentry")).select(0);
        view.invokeOperation("showcostprice");
        assertEquals(2, view.getMessages("message").size());

        // The audited quote (billstatus C) has one entry pointing back to the inquiry row. The
        // cost quote bill ties that quote, the row and the model together, and showcostprice then
        // lists just its id and passes the model id as a string.
        DynamicObject quote = obj("sou_quote", "billstatus", "C");
        row(quote, "materialentry", "srcentryid", entryId, "entrystatus", "A", "taxprice", 9);
        save(quote);
        DynamicObject cost = saved("pbd_costquobill", "quobillid", quote.getLong("id"), "srcbillentryid", entryId,
                "costmodel", model);
        FormShowParameter shown = run(view, "showcostprice");
        assertEquals("pbd_showquotation", shown.getFormId());
        assertEquals(Collections.singletonList(cost.getLong("id")), shown.getCustomParam("costquobills"));
        assertEquals(model.getString("id"), shown.getCustomParam("costmodelid"));
    }
}
