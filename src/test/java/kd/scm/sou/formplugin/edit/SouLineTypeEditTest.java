package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.obj;
import static kd.scm.sou.formplugin.Seed.offered;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouLineTypeEditTest {
    private DynamicObject billType;
    private DynamicObject goods;
    private DynamicObject service;
    private DynamicObject standard;
    private DynamicObject special;

    @BeforeEach
    void seed() {
        Store.reset();
        billType = saved("bos_billtype", "billformid", "sou_inquiry", "isdefault", true);
        goods = saved("bd_linetype", "number", "L1", "serviceattribute", 11L);
        service = saved("bd_linetype", "number", "L2", "serviceattribute", 22L);
        standard = bizType(true, goods);
        special = bizType(false, service);
    }

    private DynamicObject bizType(boolean isDefault, DynamicObject lineType) {
        DynamicObject type = obj("bd_biztype");
        DynamicObject bill = type.getDynamicObjectCollection("billtypeentry").addNew();
        bill.set("billform", "sou_inquiry");
        bill.set("billtype", billType.getLong("id"));
        bill.set("isdefault", isDefault);
        DynamicObject line = type.getDynamicObjectCollection("linetypeentry").addNew();
        line.set("linetype", lineType.getLong("id"));
        line.set("isdefault", true);
        return save(type);
    }

    private static DynamicObject material(String number, long serviceAttribute, boolean disposable) {
        DynamicObject material = obj("bd_material", "number", number, "name", "name " + number, "enable", "1",
                "status", "C", "isdisposable", disposable);
        material.getDynamicObjectCollection("serviceattribute").addNew().set("fbasedataid", serviceAttribute);
        return save(material);
    }

    private static long id(IDataModel model, String field, int row) {
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        return value == null ? 0L : value.getLong("id");
    }

    @Test
    void aNewInquiryTakesTheDefaultBusinessTypeAndNewLinesItsDefaultLineType() {
        IDataModel model = bill("sou_inquiry", null).getModel();

        assertEquals(standard.getLong("id"), id(model, "businesstype", -1));
        model.createNewEntryRow("materialentry");
        assertEquals(goods.getLong("id"), id(model, "linetype", 0));
    }

    @Test
    void theF7ListsFollowTheBillTypeBusinessTypeAndLineType() {
        DynamicObject forGoods = material("M1", 11L, false);
        material("M2", 22L, false);
        FormView view = bill("sou_inquiry", null);
        view.getModel().createNewEntryRow("materialentry");

        assertEquals(new HashSet<>(Arrays.asList(standard.getLong("id"), special.getLong("id"))),
                offered(view.openF7("businesstype", -1)));
        assertEquals(Collections.singleton(goods.getLong("id")), offered(view.openF7("linetype", 0)));
        assertEquals(Collections.singleton(forGoods.getLong("id")), offered(view.openF7("material", 0)));

        view.getModel().beginInit();
        view.getModel().setValue("businesstype", null);
        view.getModel().endInit();
        assertNull(view.openF7("linetype", 0));
        assertEquals(1, view.getMessages("tip").size());
        view.getModel().setValue("billtype", saved("bos_billtype").getLong("id"));
        assertTrue(offered(view.openF7("businesstype", -1)).isEmpty());
    }

    @Test
    void switchingTheBusinessTypeAsksThenResetsTheLinesOrRestoresTheOldType() {
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        model.setValue("qty", 5, model.createNewEntryRow("materialentry"));
        model.createNewEntryRow("materialentry");

        model.setValue("businesstype", special.getLong("id"));
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(standard.getLong("id"), id(model, "businesstype", -1));
        assertEquals(2, model.getEntryRowCount("materialentry"));

        model.setValue("businesstype", special.getLong("id"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, model.getEntryRowCount("materialentry"));
        assertEquals(service.getLong("id"), id(model, "linetype", 0));
        assertEquals(0, model.getDataEntity().getBigDecimal("sumqty").signum());
    }

    @Test
    void lineChangesKeepMaterialLineTypeAndNameTogether() {
        DynamicObject bolt = material("M1", 11L, false);
        DynamicObject nut = material("M2", 11L, true);
        FormView view = bill("sou_inquiry", null);
        IDataModel model = view.getModel();
        for (int i = 0; i < 3; i++) {
            model.createNewEntryRow("materialentry");
        }
        model.setValue("linetype", service.getLong("id"), 0);
        view.selectF7("material", 0, bolt.getLong("id"), nut.getLong("id"), bolt.getLong("id"));
        assertEquals("name M1", model.getValue("materialnametext", 0));
        assertEquals(service.getLong("id"), id(model, "linetype", 2));
        assertEquals(bolt.getLong("id"), id(model, "material", 0));

        model.setValue("linetype", goods.getLong("id"), 0);
        assertNull(model.getValue("material", 0));
        assertEquals("", model.getDataEntity().getDynamicObjectCollection("materialentry").get(0).getString("materialnametext"));

        List<JSONObject> rows = Arrays.asList(row(0, "M1", "typed"), row(1, "M2", "typed"), row(2, "M2", " "));
        view.importEntry("materialentry", rows, new ImportLogger());
        assertEquals(Arrays.asList("name M1", "typed", "name M2"), Arrays.asList(model.getValue("materialnametext", 3),
                model.getValue("materialnametext", 4), model.getValue("materialnametext", 5)));
    }

    private static JSONObject row(int rowNum, String material, String name) {
        JSONObject row = new JSONObject();
        row.put("rowNum", rowNum);
        row.put("material", new JSONObject(Collections.singletonMap("number", material)));
        row.put("materialnametext", name);
        return row;
    }
}
