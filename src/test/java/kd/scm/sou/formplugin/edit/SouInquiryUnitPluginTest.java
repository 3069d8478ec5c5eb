/*
 * Checks the unit F7 on an inquiry's material line. With no material chosen, the lookup offers
 * every unit. Once a material is set, it offers only that material's base unit, the unit that has
 * a conversion to the base unit, and its extra unit.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class SouInquiryUnitPluginTest {

    @Test
    void theUnitListOffersTheMaterialsBaseConvertedAndExtraUnitsOnly() {
        Store.reset();
        DynamicObject base = saved("bd_measureunit");
        long box = saved("bd_measureunit").getLong("id");
        DynamicObject extra = saved("bd_measureunit");
        // The fourth unit is tied to nothing, so it must drop out of the list once the material is
        // chosen.
        saved("bd_measureunit");
        saved("bd_measureunitconv", "srcmuid", box, "desmuid", base.getLong("id"));
        DynamicObject material = saved("bd_material", "baseunit", base);
        saved("bd_multimeasureunit", "materialid", material.getLong("id"), "measureunitid", extra);
        FormView view = bill("sou_inquiry", null);
        view.getModel().createNewEntryRow("materialentry");
        // Before a material is set, all four seeded units are offered, which shows that the later
        // list really is narrowed.
        assertEquals(4, offered(view.openF7("unit", 0)).size());

        view.getModel().setValue("material", material.getLong("id"), 0);
        ListShowParameter units = view.openF7("unit", 0);
        assertFalse(units.isMultiSelect());
        assertEquals(new TreeSet<>(Arrays.asList(base.getLong("id"), box, extra.getLong("id"))), offered(units));
    }
}
