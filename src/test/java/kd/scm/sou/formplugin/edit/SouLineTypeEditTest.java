/*
 * Tests how an inquiry keeps bill type, business type, line type and material consistent. seed()
 * saves a default bill type for sou_inquiry and two line types that differ only in their service
 * attribute. It also saves two business types: standard, which is the bill type's default and
 * defaults to the goods line type, and special, which is not default and carries service. Then it
 * opens a new inquiry. The tests cover defaults on a new bill, the F7 filters, the confirmation
 * when the business type changes, and how material, line type and name text stay together,
 * including through entry import.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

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
    /**
     * Ids of the seeded records, rebuilt by seed() before every test because Store.reset wipes
     * them.
     */
    private long billType;
    private long goods;
    private long service;
    private long standard;
    private long special;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void seed() {
        Store.reset();
        billType = saved("bos_billtype", "billformid", "sou_inquiry", "isdefault", true).getLong("id");
        goods = saved("bd_linetype", "number", "L1", "serviceattribute", 11L).getLong("id");
        service = saved("bd_linetype", "number", "L2", "serviceattribute", 22L).getLong("id");
        standard = bizType(true, goods);
        special = bizType(false, service);
        view = bill("sou_inquiry", null);
        model = view.getModel();
    }

    /**
     * Saves a bd_biztype linked to the seeded bill type; isDefault decides whether it becomes that
     * bill type's default. lineType is its only line type and is marked as its default. Returns
     * the new id.
     */
    private long bizType(boolean isDefault, long lineType) {
        DynamicObject type = obj("bd_biztype");
        row(type, "billtypeentry", "billform", "sou_inquiry", "billtype", billType, "isdefault", isDefault);
        row(type, "linetypeentry", "linetype", lineType, "isdefault", true);
        return save(type).getLong("id");
    }

    /**
     * Saves an enabled material with status C whose service-attribute row points at
     * serviceAttribute, so it matches the line type carrying the same value; disposable sets
     * isdisposable, which decides whether a typed name survives import.
     */
    private static long material(String number, long serviceAttribute, boolean disposable) {
        DynamicObject material = obj("bd_material", "number", number, "name", "name " + number, "enable", "1",
                "status", "C", "isdisposable", disposable);
        row(material, "serviceattribute", "fbasedataid", serviceAttribute);
        return save(material).getLong("id");
    }

    @Test
    void aNewInquiryTakesTheDefaultBusinessTypeAndNewLinesItsDefaultLineType() {
        // standard is the only business type flagged default for the default bill type, so a new
        // bill picks it, and its default line type fills new lines.
        assertEquals(standard, id(model.getValue("businesstype")));
        model.createNewEntryRow("materialentry");
        assertEquals(goods, id(model.getValue("linetype", 0)));
    }

    @Test
    void theF7ListsFollowTheBillTypeBusinessTypeAndLineType() {
        long forGoods = material("M1", 11L, false);
        material("M2", 22L, false);
        model.createNewEntryRow("materialentry");
        // Row -1 addresses a header field. Both business types are linked to the bill type, so
        // both are offered. The line type F7 offers only goods, which comes from standard, and the
        // material F7 offers only M1, whose service attribute matches goods.
        assertEquals(new HashSet<>(Arrays.asList(standard, special)), offered(view.openF7("businesstype", -1)));
        assertEquals(Collections.singleton(goods), offered(view.openF7("linetype", 0)));
        assertEquals(Collections.singleton(forGoods), offered(view.openF7("material", 0)));
        // The material filter must give the same result with the scm.platform property set;
        // finally clears it so later tests run without it.
        System.setProperty("scm.platform", "xkgalaxy");
        try {
            assertEquals(Collections.singleton(forGoods), offered(view.openF7("material", 0)));
        } finally {
            System.clearProperty("scm.platform");
        }

        // beginInit and endInit clear the business type without running the change handler and its
        // confirmation.
        model.beginInit();
        model.setValue("businesstype", null);
        model.endInit();
        // With no business type, the line type F7 is refused with exactly one tip, while the
        // material F7 still opens.
        assertNull(view.openF7("linetype", 0));
        assertEquals(1, view.getMessages("tip").size());
        assertNotNull(view.openF7("material", 0));
        // A bill type that no business type is linked to yields an empty business type list.
        model.setValue("billtype", saved("bos_billtype").getLong("id"));
        assertTrue(offered(view.openF7("businesstype", -1)).isEmpty());
    }

    @Test
    void switchingTheBusinessTypeAsksThenResetsTheLinesOrRestoresTheOldType() {
        // Row 0 gets quantity 5 so sumqty is nonzero before the switch; row 1 stays empty.
        model.setValue("qty", 5, model.createNewEntryRow("materialentry"));
        model.createNewEntryRow("materialentry");
        model.setValue("businesstype", special);
        // Cancel puts standard back and keeps both lines untouched.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(standard, id(model.getValue("businesstype")));
        assertEquals(2, model.getEntryRowCount("materialentry"));

        model.setValue("businesstype", special);
        // Yes replaces the lines with one new row using special's default line type (service) and
        // brings sumqty back to zero.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, model.getEntryRowCount("materialentry"));
        assertEquals(service, id(model.getValue("linetype", 0)));
        assertEquals(0, model.getDataEntity().getBigDecimal("sumqty").signum());
    }

    @Test
    void lineChangesKeepMaterialLineTypeAndNameTogether() {
        long bolt = material("M1", 11L, false);
        long nut = material("M2", 11L, true);
        for (int i = 0; i < 3; i++) {
            model.createNewEntryRow("materialentry");
        }
        model.setValue("linetype", service, 0);
        // Selecting three materials from row 0 spreads them over rows 0 to 2; row 2 ends up with
        // row 0's service line type.
        view.selectF7("material", 0, bolt, nut, bolt);
        assertEquals("name M1", model.getValue("materialnametext", 0));
        assertEquals(service, id(model.getValue("linetype", 2)));

        // Switching row 0's line type back to goods clears its material and empties its name text.
        model.setValue("linetype", goods, 0);
        assertNull(model.getValue("material", 0));
        assertEquals("", model.getValue("materialnametext", 0));

        // The three imported lines are appended as rows 3 to 5. M1 is not disposable, so its typed
        // name is replaced by "name M1". M2 is disposable, so "typed" is kept, and its blank " "
        // falls back to "name M2".
        view.importEntry("materialentry", Arrays.asList(line("M1", "typed"), line("M2", "typed"), line("M2", " ")),
                new ImportLogger());
        assertEquals(Arrays.asList("name M1", "typed", "name M2"),
                column(model.getEntryEntity("materialentry").subList(3, 6), "materialnametext"));
    }

    /**
     * Builds one import row that finds the material by number; rowNum is 0 for every row.
     */
    private static JSONObject line(String material, String name) {
        JSONObject row = new JSONObject();
        row.put("rowNum", 0);
        row.put("material", new JSONObject(Collections.singletonMap("number", material)));
        row.put("materialnametext", name);
        return row;
    }
}
