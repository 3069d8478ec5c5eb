package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.days;
import static kd.scm.sou.formplugin.Seed.form;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.offered;
import static kd.scm.sou.formplugin.Seed.reload;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouReplenishSupplierEditTest {
    private DynamicObject invited;
    private DynamicObject picked;
    private DynamicObject other;
    private DynamicObject bill;
    private FormView view;

    @BeforeEach
    void seed() {
        Store.reset();
        invited = supplier();
        picked = supplier();
        other = supplier();
        bill = inquiry("C", "A", "enddate", days(3));
        bill.set("turns", "2");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("supplier", invited);
        row.set("entryturns", "2");
        save(bill);
        view = form("sou_inquirysupplier", "org", saved("bos_org").getLong("id"), "billid", bill.getPkValue(),
                "supplierIds", new JSONArray(Collections.singletonList(invited.getLong("id"))),
                "bizpartnerIds", new JSONArray(Collections.singletonList(invited.getLong("bizpartner.id"))));
    }

    private static DynamicObject supplier() {
        return saved("bd_supplier", "bizpartner", saved("bd_bizpartner"));
    }

    @Test
    void theDialogTakesTheOrgAndOffersOnlySuppliersNotYetInvitedOrPicked() {
        IDataModel model = view.getModel();
        assertTrue(model.getValue("org") != null);
        view.invokeOperation("newentry");
        assertTrue(((BasedataEdit) view.getControl("suppliernumber")).isClicked());
        model.setValue("suppliernumber", picked.getLong("id"), 0);

        assertEquals(Collections.singleton(other.getLong("id")), offered(view.openF7("suppliernumber", 1)));
    }

    @Test
    void confirmingChecksThePicksAndAddsThemToTheCurrentRound() {
        IDataModel model = view.getModel();
        view.invokeOperation("confirm");
        model.setValue("suppliernumber", picked.getLong("id"), model.createNewEntryRow("entrysupplier"));
        model.setValue("suppliernumber", picked.getLong("id"), model.createNewEntryRow("entrysupplier"));
        view.invokeOperation("confirm");
        model.setValue("suppliernumber", saved("bd_supplier").getLong("id"), 1);
        view.invokeOperation("confirm");
        assertEquals(3, view.getMessages("tip").size());
        assertEquals(1, reload(bill).getDynamicObjectCollection("entryentity").size());

        model.setValue("suppliernumber", invited.getLong("id"), 1);
        view.invokeOperation("confirm");
        DynamicObjectCollection rows = reload(bill).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        DynamicObject added = rows.get(1);
        assertEquals(Arrays.asList(picked.getPkValue(), "2", "A"),
                Arrays.asList(added.get("supplier_id"), added.get("entryturns"), added.get("supplierbizstatus")));
        assertEquals(bill.getDate("enddate"), added.getDate("deadline"));
    }
}
