/*
 * Checks that an opened bill fills a blank material name text from the material and keeps text
 * that was typed. It also checks that a line carrying a source entry id disables both the business
 * type and the bill type fields, on sou_inquiry and on sou_bidbill alike. Each reopen saves the
 * bill first so the new view loads the changed data.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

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
        row(bill, "materialentry", "material", material);
        DynamicObject typed = row(bill, "materialentry", "material", material, "materialnametext", "kept");
        FormView view = bill("sou_inquiry", save(bill).getPkValue());
        assertEquals("bolt", view.getModel().getValue("materialnametext", 0));
        assertEquals("kept", view.getModel().getValue("materialnametext", 1));
        assertTrue(view.isEnable("businesstype") && view.isEnable("billtype"));

        // Giving only the second line a srcentryid is enough to lock both header fields.
        typed.set("srcentryid", "5");
        view = bill("sou_inquiry", save(bill).getPkValue());
        assertFalse(view.isEnable("businesstype") || view.isEnable("billtype"));

        DynamicObject bid = obj("sou_bidbill");
        // The bid bill line has both a blank name and a source id, so one open checks both the
        // name fill and the lock.
        row(bid, "materialentry", "material", material, "srcentryid", "7");
        view = bill("sou_bidbill", save(bid).getPkValue());
        assertEquals("bolt", view.getModel().getValue("materialnametext", 0));
        assertFalse(view.isEnable("businesstype") || view.isEnable("billtype"));
    }
}
