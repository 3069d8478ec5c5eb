/*
 * Tests the bid award bill's remark field, its compare-detail link and its material-replace
 * action. Each test resets the store with a box unit convertible to pieces. award saves an award
 * with one row in boxes per material entry, where null means no material, and selects the given
 * grid rows. replace checks that the replace dialog opens, returns a material and closes the
 * dialog, so the parent's callback runs the replacement.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouBidAwardEditPluginTest {
    private DynamicObject box;
    private DynamicObject piece;

    @BeforeEach
    void reset() {
        Store.reset();
        box = save("bd_measureunits");
        piece = save("bd_measureunits");
        // Six pieces per box for material id 0; this is the conversion a replacement material with
        // pieces as its base unit relies on.
        save("bd_measureunitconv", "srcmuid", box.getPkValue(), "desmuid", piece.getPkValue(), "numerator", 6,
                "denominator", 1, "materialid", 0L);
    }

    /** An award with one row in boxes (qty 2) per material given, rows selected in its grid. */
    private FormView award(DynamicObject[] materials, int... selected) {
        // compare detail is expected to pass sourcebillid 42 on as billId "42".
        DynamicObject award = save("sou_bidaward", "sourcebillid", 42L, "org", save("bos_org"));
        for (DynamicObject material : materials) {
            set(award.getDynamicObjectCollection("quoentry").addNew(), "material", material, "unit", box, "qty", 2);
        }
        FormView view = open("sou_bidaward", save(award));
        ((EntryGrid) view.getControl("quoentry")).select(selected);
        return view;
    }

    /** Replaces the material of the selected rows through the dialog. */
    private static void replace(FormView view, DynamicObject material) {
        assertEquals("sou_replace_diglog", opened(view, "materialreplace"));
        view.getLastShownForm().returnDataToParent(Collections.singletonMap("material", material.getPkValue()));
        view.getLastShownForm().close();
    }

    @Test
    void remarkAndCompareDetail() {
        FormView view = award(new DynamicObject[0]);
        // The remark is hidden while empty and shown once the saved award has one.
        assertFalse(view.isVisible("remark"));
        assertEquals("sou_bidbill_comparedetail", opened(view, "comparedetail"));
        assertEquals("42", param(view, "billId"));
        assertTrue(open("sou_bidaward", save(view.getModel().getDataEntity(), "remark", "late")).isVisible("remark"));
    }

    @Test
    void aRowWithoutMaterialGetsTheChosenOne() {
        // One selected row has no material. Steel's base unit is pieces, which the box conversion
        // reaches, so one replacement succeeds and the operation carries the replace option "1".
        FormView view = award(new DynamicObject[1], 0);
        replace(view, save("bd_material", "name", "Steel", "baseunit", piece));

        Map<String, Object> op = Store.get().operations.get(Store.get().operations.size() - 1);
        assertEquals("materialreplace", op.get("key"));
        assertEquals("1", ((Map<?, ?>) op.get("option")).get("SOU_MATERIAL_REPLACE_OP"));
        assertTrue(view.getMessages("success").get(0).startsWith("物料替换成功1条、失败0条。"));
    }

    @Test
    void replacingIsRefusedOrFails() {
        FormView view = award(new DynamicObject[]{save("bd_material"), null});
        view.invokeOperation("materialreplace");
        // With no row selected, the action refuses at once.
        assertEquals("请选择分录数据。", last(view));
        // Row 1 moves to pieces while row 0 keeps its material. Selecting both gives two reasons
        // in one message: only rows without material may be replaced, and the units must match.
        view.getModel().getDataEntity().getDynamicObjectCollection("quoentry").get(1).set("unit", piece);
        save(view.getModel().getDataEntity());
        ((EntryGrid) view.getControl("quoentry")).select(0, 1);
        view.invokeOperation("materialreplace");
        assertTrue(last(view).contains("物料明细1行，仅支持替换无物料编码的分录。") && last(view).contains("所选分录计量单位不一致，不允许物料替换。"));

        view = award(new DynamicObject[1], 0);
        // Wire's base unit has no conversion from boxes, so the row fails and the message names
        // row 1 and Wire.
        replace(view, save("bd_material", "name", "Wire", "baseunit", save("bd_measureunits")));
        assertTrue(last(view).startsWith("物料替换成功0条、失败1条。"));
        assertTrue(last(view).contains("第1行的计量单位与物料“Wire”的基本计量单位不存在换算关系。"));
    }
}
