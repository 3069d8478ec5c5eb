/*
 * Checks the dialog that adds suppliers to an inquiry's current round. Each test saves an invited
 * supplier and a picked supplier, each with its own business partner. It also saves an inquiry in
 * round 2 whose supplier entry already holds the invited supplier. It then opens the dialog with
 * the org, the bill id and JSON arrays of the ids already invited. The tests drive the dialog
 * through its model and operations and then reload the inquiry to see what was written.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouReplenishSupplierEditTest {
    private DynamicObject invited;
    private DynamicObject picked;
    private DynamicObject bill;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void seed() {
        Store.reset();
        invited = supplier();
        picked = supplier();
        bill = inquiry("C", "A", "enddate", days(3), "turns", "2");
        row(bill, "entryentity", "supplier", invited, "entryturns", "2");
        // The supplier and business partner id lists hold only the invited supplier. They are the
        // set the dialog must leave out of its choices.
        view = form("sou_inquirysupplier", "org", saved("bos_org").getLong("id"), "billid", save(bill).getPkValue(),
                "supplierIds", new JSONArray(Collections.singletonList(invited.get("id"))),
                "bizpartnerIds", new JSONArray(Collections.singletonList(invited.get("bizpartner.id"))));
        model = view.getModel();
    }

    private static DynamicObject supplier() {
        return saved("bd_supplier", "bizpartner", saved("bd_bizpartner"));
    }

    @Test
    void theDialogTakesTheOrgAndOffersOnlySuppliersNotYetInvitedOrPicked() {
        DynamicObject other = supplier();
        assertNotNull(model.getValue("org"));
        view.invokeOperation("newentry");
        assertTrue(((BasedataEdit) view.getControl("suppliernumber")).isClicked());
        model.setValue("suppliernumber", picked.getLong("id"), 0);
        assertEquals(Collections.singleton(other.getLong("id")), offered(view.openF7("suppliernumber", 1)));
    }

    @Test
    void confirmingChecksThePicksAndAddsThemToTheCurrentRound() {
        // Three confirms fail in turn, each with a tip, and the inquiry keeps its single entry.
        // The first has no rows, the second has the same supplier twice, and the third has a
        // supplier saved without a business partner.
        view.invokeOperation("confirm");
        model.setValue("suppliernumber", picked.getLong("id"), model.createNewEntryRow("entrysupplier"));
        model.setValue("suppliernumber", picked.getLong("id"), model.createNewEntryRow("entrysupplier"));
        view.invokeOperation("confirm");
        model.setValue("suppliernumber", saved("bd_supplier").getLong("id"), 1);
        view.invokeOperation("confirm");
        assertEquals(3, view.getMessages("tip").size());
        assertEquals(1, reload(bill).getDynamicObjectCollection("entryentity").size());

        // After row 1 is set to the invited supplier, confirm writes the picked supplier as the
        // inquiry's second entry. That entry takes round "2", status "A" and the inquiry's end
        // date as its deadline.
        model.setValue("suppliernumber", invited.getLong("id"), 1);
        view.invokeOperation("confirm");
        DynamicObject added = reload(bill).getDynamicObjectCollection("entryentity").get(1);
        assertEquals(Arrays.asList(picked.getPkValue(), "2", "A", bill.getDate("enddate")), Arrays.asList(
                added.get("supplier_id"), added.get("entryturns"), added.get("supplierbizstatus"), added.get("deadline")));
    }
}
