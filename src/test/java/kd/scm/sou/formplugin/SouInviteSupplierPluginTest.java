/*
 * Drives the supplier-invitation actions on an inquiry and then on a bid bill through the test
 * form host. The guards are walked in order: an unsaved bill is refused first, then a saved bill
 * with no pick scheme. Once a scheme is set, the test checks the helper form's parameters. The
 * supplier ids handed back when that form closes replace the bill's supplier rows.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInviteSupplierPluginTest {

    @Test
    void invitingNeedsASavedBillOpensTheHelperAndReplacesTheSuppliersByThePicks() {
        Store.reset();
        // A null primary key opens an unsaved bill, so both invite actions return no form and each
        // adds one tip, giving two.
        FormView view = bill("sou_inquiry", null);
        assertNull(run(view, "invitebycondition"));
        assertNull(run(view, "invitebyplan"));
        assertEquals(2, view.getMessages("tip").size());

        DynamicObject org = saved("bos_org");
        DynamicObject material = saved("bd_material", "group", saved("bd_materialgroup"));
        DynamicObject bill = inquiry("A", "A", "org", org, "inquirytitle", "bolts");
        row(bill, "materialentry", "material", material);
        row(bill, "entryentity", "supplier", saved("bd_supplier"));
        view = bill("sou_inquiry", save(bill).getPkValue());
        // The bill is saved now, but with no pick scheme set the plan invite still returns null
        // and raises one error.
        assertNull(run(view, "invitebyplan"));
        assertEquals(1, view.getMessages("error").size());

        view.getModel().setValue("pickscheme", saved("pds_pickscheme").getLong("id"));
        FormShowParameter helper = run(view, "invitebyplan");
        assertEquals("pds_invitehelper", helper.getFormId());
        assertEquals(Arrays.asList("sou", "sou_inquiry", "XJ-1", "bolts", "1", view.getModel().getValue("pickscheme_id")),
                Arrays.asList(helper.getCustomParam("appid"), helper.getCustomParam("compkey"), helper.getCustomParam("billno"),
                        helper.getCustomParam("title"), helper.getCustomParam("managetype"), helper.getCustomParam("pickscheme")));
        // Each list is checked only at index 0, matching the single org, the material's group and
        // the one material row seeded above.
        assertEquals(Arrays.asList(org.get("id"), material.get("group.id"), material.get("id")), Arrays.asList(
                helper.<List<?>>getCustomParam("purorg").get(0), helper.<List<?>>getCustomParam("category").get(0),
                helper.<List<?>>getCustomParam("material").get(0)));

        List<Long> picks = Arrays.asList(saved("bd_supplier").getLong("id"), saved("bd_supplier").getLong("id"));
        // Two new supplier ids are returned and the helper is closed, which fires the parent's
        // callback. The assertion below expects exactly these ids, so the supplier saved on the
        // bill earlier is replaced rather than kept.
        view.getLastShownForm().returnDataToParent(Collections.singletonMap("supplier", picks));
        view.getLastShownForm().close();
        assertEquals(picks, column(view.getModel().getEntryEntity("entryentity"), "supplier_id"));

        // The bid bill takes the same path, but it sends its name as title and its expert count,
        // and it writes the picks into supquoentry.
        DynamicObject bid = obj("sou_bidbill", "billno", "ZB-1", "name", "steel", "expertcount", BigDecimal.valueOf(3));
        row(bid, "supquoentry", "entrysupplier", saved("bd_supplier"));
        view = bill("sou_bidbill", save(bid).getPkValue());
        view.getModel().setValue("pickscheme", saved("pds_pickscheme").getLong("id"));
        helper = run(view, "invitebyplan");
        assertEquals(Arrays.asList("sou_bidbill", "steel", BigDecimal.valueOf(3), view.getModel().getValue("pickscheme_id")),
                params(helper, "compkey", "title", "expertcount", "pickscheme"));
        view.getLastShownForm().returnDataToParent(Collections.singletonMap("supplier", picks));
        view.getLastShownForm().close();
        assertEquals(picks, column(view.getModel().getEntryEntity("supquoentry"), "entrysupplier_id"));
    }
}
