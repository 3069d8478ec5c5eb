package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.edit.SouBidBillEditPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouBidAwardEditPluginTest {
    private DynamicObject box;
    private DynamicObject piece;

    @BeforeEach
    void reset() {
        Store.reset();
        box = save("bd_measureunits");
        piece = save("bd_measureunits");
        save("bd_measureunitconv", "srcmuid", box.getPkValue(), "desmuid", piece.getPkValue(), "numerator", 6,
                "denominator", 1, "materialid", 0L);
    }

    private static FormView open(DynamicObject award) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_bidaward");
        param.setPkId(award.getPkValue());
        return FormHost.open(param);
    }

    private DynamicObject award(DynamicObject... materials) {
        DynamicObject award = save("sou_bidaward", "sourcebillid", 42L, "org", save("bos_org"));
        for (DynamicObject material : materials) {
            DynamicObject row = award.getDynamicObjectCollection("quoentry").addNew();
            row.set("material", material);
            row.set("unit", box);
            row.set("qty", new BigDecimal("2"));
        }
        SaveServiceHelper.save(new DynamicObject[]{award});
        return award;
    }

    @Test
    void theRemarkShowsOnlyWhenFilledAndTheCompareDetailOpensForTheBidBill() {
        DynamicObject award = award();
        FormView view = open(award);
        assertFalse(view.isVisible("remark"));
        view.invokeOperation("comparedetail");
        assertEquals("sou_bidbill_comparedetail", view.getLastShownForm().getEntityId());
        assertEquals("42", view.getLastShownForm().getFormShowParameter().getCustomParam("billId"));
        award.set("remark", "late");
        SaveServiceHelper.save(new DynamicObject[]{award});
        assertTrue(open(award).isVisible("remark"));
    }

    @Test
    void aRowWithoutMaterialGetsTheChosenMaterialInItsBasicUnit() {
        DynamicObject steel = save("bd_material", "name", "Steel", "baseunit", piece);
        FormView view = open(award((DynamicObject) null));
        ((EntryGrid) view.getControl("quoentry")).select(0);

        view.invokeOperation("materialreplace");
        FormView dialog = view.getLastShownForm();
        assertEquals("sou_replace_diglog", dialog.getEntityId());
        dialog.returnDataToParent(Collections.singletonMap("material", steel.getPkValue()));
        dialog.close();

        Map<String, Object> op = Store.get().operations.get(Store.get().operations.size() - 1);
        assertEquals("materialreplace", op.get("key"));
        assertEquals("1", ((Map<?, ?>) op.get("option")).get("SOU_MATERIAL_REPLACE_OP"));
        assertTrue(view.getMessages("success").get(0).startsWith("物料替换成功1条、失败0条。"));
    }

    @Test
    void replacingIsRefusedForRowsWithAMaterialOrMixedUnitsAndFailsWithoutAConversion() {
        DynamicObject award = award(save("bd_material"), null);
        award.getDynamicObjectCollection("quoentry").get(1).set("unit", piece);
        SaveServiceHelper.save(new DynamicObject[]{award});
        FormView view = open(award);
        view.invokeOperation("materialreplace");
        assertEquals("请选择分录数据。", view.getMessages("tip").get(0));
        ((EntryGrid) view.getControl("quoentry")).select(0, 1);
        view.invokeOperation("materialreplace");
        String tip = view.getMessages("tip").get(1);
        assertTrue(tip.contains("物料明细1行，仅支持替换无物料编码的分录。") && tip.contains("所选分录计量单位不一致，不允许物料替换。"));

        FormView blank = open(award((DynamicObject) null));
        ((EntryGrid) blank.getControl("quoentry")).select(0);
        blank.invokeOperation("materialreplace");
        blank.getLastShownForm().returnDataToParent(Collections.singletonMap("material",
                save("bd_material", "name", "Wire", "baseunit", save("bd_measureunits")).getPkValue()));
        blank.getLastShownForm().close();
        assertTrue(blank.getMessages("tip").get(0).startsWith("物料替换成功0条、失败1条。"));
        assertTrue(blank.getMessages("tip").get(0).contains("第1行的计量单位与物料“Wire”的基本计量单位不存在换算关系。"));
    }
}
