package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.Seed.bill;
import static kd.scm.sou.formplugin.Seed.inquiry;
import static kd.scm.sou.formplugin.Seed.save;
import static kd.scm.sou.formplugin.Seed.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInviteSupplierPluginTest {

    @Test
    void invitingNeedsASavedBillOpensTheHelperAndReplacesTheSuppliersByThePicks() {
        Store.reset();
        FormView view = bill("sou_inquiry", null);
        view.invokeOperation("invitebycondition");
        view.invokeOperation("invitebyplan");
        assertNull(view.getLastShownForm());
        assertEquals(2, view.getMessages("tip").size());

        DynamicObject org = saved("bos_org");
        DynamicObject material = saved("bd_material", "group", saved("bd_materialgroup"));
        DynamicObject bill = inquiry("A", "A", "org", org, "inquirytitle", "bolts");
        bill.getDynamicObjectCollection("materialentry").addNew().set("material", material);
        bill.getDynamicObjectCollection("entryentity").addNew().set("supplier", saved("bd_supplier"));
        save(bill);
        view = bill("sou_inquiry", bill.getPkValue());
        view.invokeOperation("invitebyplan");
        assertEquals(1, view.getMessages("error").size());

        view.getModel().setValue("pickscheme", saved("pds_pickscheme").getLong("id"));
        view.invokeOperation("invitebyplan");
        FormShowParameter helper = view.getLastShownForm().getFormShowParameter();
        assertEquals("pds_invitehelper", helper.getFormId());
        assertEquals(Arrays.asList("sou", "sou_inquiry", "XJ-1", "bolts", "1"), Arrays.asList(helper.getCustomParam("appid"),
                helper.getCustomParam("compkey"), helper.getCustomParam("billno"), helper.getCustomParam("title"),
                helper.getCustomParam("managetype")));
        assertEquals(Collections.singletonList(org.getLong("id")), helper.getCustomParam("purorg"));
        assertEquals(Collections.singletonList(material.getLong("group.id")), helper.getCustomParam("category"));
        assertEquals(Collections.singletonList(material.getLong("id")), helper.getCustomParam("material"));
        assertEquals(view.getModel().getValue("pickscheme_id"), helper.getCustomParam("pickscheme"));

        List<Long> picks = Arrays.asList(saved("bd_supplier").getLong("id"), saved("bd_supplier").getLong("id"));
        view.getLastShownForm().returnDataToParent(Collections.singletonMap("supplier", picks));
        view.getLastShownForm().close();
        assertEquals(picks, view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("supplier_id")).collect(Collectors.toList()));
    }
}
