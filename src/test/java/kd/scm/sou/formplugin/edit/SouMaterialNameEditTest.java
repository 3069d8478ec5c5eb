package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouMaterialNameEditTest {

    @Test
    void blankNamesTakeTheMaterialNameAndSourcedLinesLockTheTypes() {
        Store.reset();
        DynamicObject material = saved("bd_material", "name", "bolt");
        DynamicObject bill = inquiry("A", "A");
        bill.getDynamicObjectCollection("materialentry").addNew().set("material", material);
        DynamicObject typed = bill.getDynamicObjectCollection("materialentry").addNew();
        typed.set("material", material);
        typed.set("materialnametext", "kept");
        save(bill);
        FormView view = bill("sou_inquiry", bill.getPkValue());
        assertEquals("bolt", view.getModel().getValue("materialnametext", 0));
        assertEquals("kept", view.getModel().getValue("materialnametext", 1));
        assertTrue(view.isEnable("businesstype") && view.isEnable("billtype"));

        typed.set("srcentryid", "5");
        save(bill);
        view = bill("sou_inquiry", bill.getPkValue());
        assertFalse(view.isEnable("businesstype") || view.isEnable("billtype"));
    }
}
