package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.offered;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    private DynamicObject material;
    private DynamicObject bill;

    @BeforeEach
    void seed() {
        Store.reset();
        material = saved("bd_material", "group", saved("bd_materialgroup"));
        model = saved("pbd_costmodel", "enable", "1", "material", material.getLong("id"));
        saved("pbd_costmodel", "enable", "1", "materialgroup", material.getLong("group.id"));
        saved("pbd_costmodel", "enable", "1", "material", 1L);
        bill = inquiry("C", "B", "enablecostitem", true);
        bill.getDynamicObjectCollection("materialentry").addNew().set("costmodel", model);
        bill.getDynamicObjectCollection("materialentry").addNew().set("material", material);
        save(bill);
    }

    private static boolean viewButtonHidden(FormView view, int row) {
        EntryGrid grid = view.getControl("materialentry");
        return grid.getHiddenOperateItems("operationcolumnap", row).contains("costmodelview");
    }

    @Test
    void theViewButtonFollowsTheRowsCostModelWhichTheOptionAndMaterialClear() {
        FormView view = bill("sou_inquiry", bill.getPkValue());
        IDataModel data = view.getModel();
        assertFalse(viewButtonHidden(view, 0));
        assertTrue(viewButtonHidden(view, 1));

        data.setEntryCurrentRowIndex("materialentry", 1);
        data.setValue("costmodel", model.getLong("id"), 1);
        assertFalse(viewButtonHidden(view, 1));
        data.setValue("material", saved("bd_material").getLong("id"), 1);
        assertNull(data.getValue("costmodel", 1));
        assertTrue(viewButtonHidden(view, 1));

        data.setValue("enablecostitem", false);
        assertNull(data.getValue("costmodel", 0));
        assertTrue(viewButtonHidden(view, 0));
    }

    @Test
    void theCostModelListNeedsAMaterialOrNameAndOffersItsModels() {
        FormView view = bill("sou_inquiry", bill.getPkValue());
        assertNull(view.openF7("costmodel", 0));
        assertEquals(1, view.getMessages("message").size());

        view.getModel().setEntryCurrentRowIndex("materialentry", 1);
        assertEquals(2, offered(view.openF7("costmodel", 1)).size());
    }

    @Test
    void theBillAndRowCostModelsOpenForASavedBill() {
        FormView view = bill("sou_inquiry", null);
        view.invokeOperation("costmode");
        assertNull(view.getLastShownForm());

        DynamicObject billModel = saved("pbd_billcostmodel", "srcbillid", bill.getPkValue().toString());
        view = bill("sou_inquiry", bill.getPkValue());
        view.invokeOperation("costmode");
        BillShowParameter opened = (BillShowParameter) view.getLastShownForm().getFormShowParameter();
        assertEquals("pbd_billcostmodel", opened.getFormId());
        assertEquals(billModel.getPkValue(), opened.getPkId());
        assertEquals("sou_inquiry", opened.getCustomParam("billtype"));

        view.invokeOperation("costmodelview");
        FormShowParameter template = view.getLastShownForm().getFormShowParameter();
        assertEquals("pbd_costquotationtmp", template.getFormId());
        assertEquals(model.getLong("id"), (long) template.getCustomParam("billid"));
        assertEquals("true", template.getCustomParam("isonlyreview"));
    }

    @Test
    void theCostQuotesOfOneSelectedLineAreShown() {
        FormView view = bill("sou_inquiry", bill.getPkValue());
        String entryId = bill.getDynamicObjectCollection("materialentry").get(0).getString("id");
        view.invokeOperation("showcostprice");
        EntryGrid grid = view.getControl("materialentry");
        grid.select(0);
        view.invokeOperation("showcostprice");
        assertEquals(2, view.getMessages("message").size());

        DynamicObject quote = obj("sou_quote", "billstatus", "C");
        DynamicObject line = quote.getDynamicObjectCollection("materialentry").addNew();
        line.set("srcentryid", entryId);
        line.set("entrystatus", "A");
        line.set("taxprice", 9);
        save(quote);
        DynamicObject cost = saved("pbd_costquobill", "quobillid", quote.getLong("id"), "srcbillentryid", entryId,
                "costmodel", model);
        view.invokeOperation("showcostprice");
        FormShowParameter shown = view.getLastShownForm().getFormShowParameter();
        assertEquals("pbd_showquotation", shown.getFormId());
        assertEquals(Collections.singletonList(cost.getLong("id")), shown.getCustomParam("costquobills"));
        assertEquals(model.getString("id"), shown.getCustomParam("costmodelid"));
    }
}
