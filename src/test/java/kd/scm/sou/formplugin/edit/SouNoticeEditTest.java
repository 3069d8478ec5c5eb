/*
 * Tests the notice edit form using records saved straight through the service helpers. open()
 * builds the show parameter with an app id, an optional primary key and the iscopy flag, hides
 * pl_supinfo, then opens the form, so every visibility check reflects what the plugin set. The
 * tests check per-app defaults, the link between the rich text editor and the content field, copy,
 * related notices, preview, and how scope, template, business type and supplier picks update the
 * form.
 */
package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouNoticeEditTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Reads values as name then value pairs, so it expects an even count with a String at every
     * even index.
     */
    private static DynamicObject put(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Each notice has scope 2, content "<p>old</p>", a due date and one reply row, so copy and
     * save can be checked against them. Notices sharing srcbillid are the ones listed as related.
     */
    private static DynamicObject notice(long srcbillid) {
        DynamicObject notice = put(obj("sou_notice"), "supscope", "2", "content", "<p>old</p>", "srcbillid", srcbillid,
                "duedate", new Date());
        notice.getDynamicObjectCollection("replyentity").addNew().set("replycontent", "ok");
        return save(notice);
    }

    /**
     * app sets the app id that decides the defaults; copy adds the iscopy custom parameter.
     */
    private static FormView open(DynamicObject notice, String app, boolean copy) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_notice");
        param.setAppId(app);
        if (notice != null) {
            param.setPkId(notice.getPkValue());
        }
        if (copy) {
            param.setCustomParam("iscopy", true);
        }
        FormView view = FormHost.create(param);
        view.setVisible(false, "pl_supinfo");
        view.open();
        return view;
    }

    /**
     * Reads the editor control rather than the content field, since the tests check that the two
     * agree.
     */
    private static String text(FormView view) {
        return ((RichTextEditor) view.getControl("richtexteditorap")).getText();
    }

    private static DynamicObject supplier(String number, String contact) {
        DynamicObject sup = save(put(obj("bd_supplier"), "number", number));
        save(put(obj("bd_supplierlinkman"), "supplierid", sup.getPkValue(), "contactperson", contact,
                "email", contact + "@x", "isdefault_linkman", "1"));
        return sup;
    }

    /**
     * Opens the F7 on row 1 and runs its filters against the entity, returning ids in query order
     * so whole lists can be compared.
     */
    private static List<Object> offered(FormView view, String field, String entity) {
        List<QFilter> filters = view.openF7(field, 1).getListFilterParameter().getQFilters();
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream().map(r -> r.get("id"))
                .collect(Collectors.toList());
    }

    @Test
    void aNewNoticeStartsBlankAndAMallNoticeGoesToAllSuppliers() {
        FormView view = open(null, "sou", false);
        // A new notice in the sou app starts with scope 1, the supplier panel hidden, and empty
        // editor text, content and due date.
        assertEquals("1", view.getModel().getValue("supscope"));
        assertFalse(view.isVisible("pl_supinfo"));
        assertEquals("", text(view));
        assertEquals("", view.getModel().getValue("content"));
        assertNull(view.getModel().getValue("duedate"));

        // In the mal app, the business type is fixed to M and hidden, and the scope becomes 3.
        FormView mall = open(null, "mal", false);
        assertEquals("M", mall.getModel().getValue("biztype"));
        assertEquals("3", mall.getModel().getValue("supscope"));
        assertFalse(mall.isVisible("biztype"));
    }

    @Test
    void aStoredNoticeShowsItsContentSavesTheEditedTextAndOpensItsRelatedNoticesAndPreview() {
        DynamicObject notice = notice(5L);
        DynamicObject other = notice(5L);
        // The stored notice shows its content in the editor and hides bar_new. relatednotice is
        // shown because another notice shares source bill 5.
        FormView view = open(notice, "src", false);
        assertEquals("<p>old</p>", text(view));
        assertFalse(view.isVisible("bar_new"));
        assertTrue(view.isVisible("relatednotice"));
        // Opening with iscopy drops the reply rows.
        assertTrue(open(notice, "src", true).getModel().getEntryEntity("replyentity").isEmpty());

        ((RichTextEditor) view.getControl("richtexteditorap")).setText("<p>new</p>");
        // The text put into the editor just above is written into content on save.
        view.invokeOperation("save");
        assertEquals("<p>new</p>", BusinessDataServiceHelper.loadSingle(notice.getPkValue(), "sou_notice").getString("content"));

        // Copy clears the due date and the replies without marking the model changed; the save
        // that follows creates a new record and leaves the source's due date and reply in place.
        view.invokeOperation("copy");
        assertNull(view.getModel().getValue("duedate"));
        assertTrue(view.getModel().getEntryEntity("replyentity").isEmpty());
        assertFalse(view.getModel().getDataChanged());
        view.invokeOperation("save");
        Object copy = view.getModel().getDataEntity().getPkValue();
        assertNotEquals(notice.getPkValue(), copy);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(notice.getPkValue(), "sou_notice");
        assertNotNull(source.get("duedate"));
        assertEquals(1, source.getDynamicObjectCollection("replyentity").size());
        // A notice whose source bill id no other notice shares keeps relatednotice hidden.
        assertFalse(open(notice(6L), "sou", false).isVisible("relatednotice"));

        // The list holds every notice with srcbillid 5 in creation order: the two seeded notices
        // and then the copy.
        view.invokeOperation("relatednotice");
        ListView list = (ListView) view.getLastShownForm();
        assertEquals(Arrays.asList(notice.getPkValue(), other.getPkValue(), copy),
                list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // Preview opens the current record, now the copy, modally in the quo_notice form.
        view.clickItem("tbmain", "preview", null);
        BillShowParameter preview = (BillShowParameter) view.getLastShownForm().getFormShowParameter();
        assertEquals("quo_notice", preview.getFormId());
        assertEquals(copy, preview.getPkId());
        assertEquals(ShowType.Modal, preview.getOpenStyle().getShowType());
    }

    @Test
    void scopeTemplateAndBusinessTypeChangesUpdateTheNotice() {
        FormView view = open(null, "sou", false);
        IDataModel model = view.getModel();
        // Scope 2 shows the supplier panel; moving to scope 3 hides it again and empties the
        // supplier rows.
        view.setValue("supscope", "2");
        assertTrue(view.isVisible("pl_supinfo"));
        model.createNewEntryRow("entryentity");
        view.setValue("supscope", "3");
        assertFalse(view.isVisible("pl_supinfo"));
        assertTrue(model.getEntryEntity("entryentity").isEmpty());

        // The template text is copied as is while the notice has no source bill. Once srcbillid
        // and srcbilltype point at an inquiry with billno XJ-1, choosing the template again turns
        // the placeholder into XJ-1. It is cleared first so that the second set counts as a
        // change.
        DynamicObject tpl = save(put(obj("pds_noticetpl"), "content_tag", "<p>{sou_inquiry$billno}</p>"));
        view.setValue("noticetpl", tpl.getPkValue());
        assertEquals("<p>{sou_inquiry$billno}</p>", text(view));
        model.setValue("srcbillid", save(put(obj("sou_inquiry"), "billno", "XJ-1")).getPkValue());
        model.setValue("srcbilltype", "sou_inquiry");
        view.setValue("noticetpl", null);
        view.setValue("noticetpl", tpl.getPkValue());
        assertEquals("<p>XJ-1</p>", text(view));

        // Changing the business type clears the chosen template and the editor text.
        view.setValue("biztype", "S");
        assertNull(model.getValue("noticetpl"));
        assertEquals("", text(view));
    }

    @Test
    void pickedSuppliersAreNotOfferedAgainAndBringTheirDefaultContacts() {
        DynamicObject a = supplier("S01", "Ann");
        DynamicObject b = supplier("S02", "Bob");
        DynamicObject c = supplier("S03", "Cy");
        FormView view = open(null, "sou", false);
        IDataModel model = view.getModel();
        view.setValue("supscope", "2");
        for (int i = 0; i < 3; i++) {
            model.createNewEntryRow("entryentity");
        }

        // Choosing a supplier copies its default contact name and email into the row. The F7 then
        // offers only the suppliers not yet picked, b and c.
        view.selectF7("supplier", 0, a.getPkValue());
        assertEquals("Ann", model.getValue("supcontacter", 0));
        assertEquals("Ann@x", model.getValue("supemail", 0));
        assertEquals(Arrays.asList(b.getPkValue(), c.getPkValue()), offered(view, "supplier", "bd_supplier"));

        // Typing two numbers into row 1 fills rows 1 and 2, each with its own default contact.
        view.inputF7("supplier", 1, "S02", "S03");
        assertEquals("Bob", model.getValue("supcontacter", 1));
        assertEquals("Cy", model.getValue("supcontacter", 2));

        // The template F7 offers only templates whose bizobject matches srcbilltype; the template
        // saved without a bizobject is left out.
        model.setValue("srcbilltype", "sou_inquiry");
        DynamicObject tpl = save(put(obj("pds_noticetpl"), "bizobject", "sou_inquiry"));
        save(obj("pds_noticetpl"));
        assertEquals(Arrays.asList(tpl.getPkValue()), offered(view, "noticetpl", "pds_noticetpl"));
    }
}
