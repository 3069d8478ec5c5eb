/*
 * Checks the compare tool's extension points and its "tocompare" operation. PluginProxy
 * registrations swap in a quote-only data source or a custom adoption rule. The fixture's inquiry
 * gets a second material line of 3 with status "B" but no quotes, so the default and filtered
 * views can be told apart. The last test saves quote and inquiry attachments and checks how they
 * are copied onto the generated compare bill.
 */
package kd.scm.sou.formplugin.ext;

import static kd.scm.sou.formplugin.CompareToolFixture.obj;
import static kd.scm.sou.formplugin.CompareToolFixture.quoteRows;
import static kd.scm.sou.formplugin.CompareToolFixture.save;
import static kd.scm.sou.formplugin.CompareToolFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.sou.formplugin.CompareToolFixture;
import kd.scm.sou.formplugin.ext.imp.SouCompareQuoteDataSource;
import kd.sdk.scm.sou.entity.AdoptionRule;
import kd.sdk.scm.sou.extpoint.ISouCompareToolAdopt;

class AdoptionModelTest {
    private CompareToolFixture f;

    @BeforeEach
    void seed() {
        // Registrations are global, so they are cleared both before and after each test to keep an
        // extension from leaking into the next one.
        PluginProxy.clear();
        f = new CompareToolFixture();
        set(f.inquiry.getDynamicObjectCollection("materialentry").addNew(), "material", f.material, "unit", f.unit,
                "qty", new BigDecimal("3"), "entrybizstatus", "B");
        save(f.inquiry);
    }

    @AfterEach
    void forget() {
        PluginProxy.clear();
    }

    /**
     * Sums up each inquiry row as qty1:quoteCount. The trailing ":0" is the totals row, which has
     * no quantity.
     */
    private static String lines(FormView view) {
        return view.getModel().getEntryEntity("inquiry_entry").stream()
                .map(l -> l.getString("qty1") + ":" + l.getDynamicObjectCollection("quote_entry").size())
                .collect(Collectors.joining(" "));
    }

    @Test
    void dataSourceReadsInquiryLinesOrOnlyQuotes() {
        // The default source lists both material lines, the fixture's 10 with two quotes and the
        // new 3 with none, followed by the totals row.
        assertEquals("10:2 3:0 :0", lines(f.open()));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sou_comparetool");
        p.setCustomParam("inquiryno", "INQ-1");
        // Passing only the second line's id through inquiryEntryIds narrows the tool to that line,
        // giving "3:0" plus the totals row.
        p.setCustomParam("inquiryEntryIds",
                "[" + f.inquiry.getDynamicObjectCollection("materialentry").get(1).getPkValue() + "]");
        assertEquals("3:0 :0", lines(FormHost.open(p)));
        // With the quote data source registered, the quoteless line of 3 disappears. The supplier
        // columns stay ordered cheapest first: 101.70, then 113.00.
        PluginProxy.register("SCM_SOU_COMPARETOOL_DATASOURCE", new SouCompareQuoteDataSource());
        FormView view = f.open();
        assertEquals("10:2 :0", lines(view));
        assertEquals("101.70 113.00", view.getModel().getEntryEntity("inquiry_entry").get(0).getString("supprice1")
                + " " + view.getModel().getEntryEntity("inquiry_entry").get(0).getString("supprice2"));
    }

    @Test
    void adoptionRuleExtensionChoosesTheRows() {
        // The default rule adopts only the first quote row. The second row's result2 stays empty,
        // which leaves the trailing space.
        assertEquals("1 ", quoteRows(f.open()).stream().map(q -> q.getString("result2")).collect(Collectors.joining(" ")));
        // The extension's adopt set {1, 2} marks both quote rows. Each is confirmed for qty 10 at
        // tax amount 10 × price: 1017.0 and 1130.
        PluginProxy.register("SCM_SOU_COMPARETOOL_ADOPT", (ISouCompareToolAdopt) () -> new AdoptionRule() {
            @Override
            public Collection<Integer> getAdoptSet() {
                return Arrays.asList(1, 2);
            }
        });
        FormView view = f.open();
        assertEquals("1 10 1017.0|1 10 1130", quoteRows(view).stream().map(q -> q.getString("result2") + " "
                + q.getString("cfmqty2") + " " + q.getString("cfmtaxamount2")).collect(Collectors.joining("|")));
    }

    @Test
    void compareBillGetsQuoteAndInquiryAttachments() {
        // One attachment is owned by quote B and one by the inquiry. Both sit on the same panel
        // key, attachmentpanel.
        save(obj("bd_attachment", "ownerentity", "sou_quote", "ownerid", f.quoteB.getPkValue(),
                "panelkey", "attachmentpanel", "name", "b.pdf", "url", "files/b.pdf"));
        save(obj("bd_attachment", "ownerentity", "sou_inquiry", "ownerid", f.inquiry.getPkValue(),
                "panelkey", "attachmentpanel", "name", "i.pdf", "url", "files/i.pdf"));
        // Generating the compare bill copies quote B's attachment into quote row 1 with status "B"
        // and gives quote row 0 none. The inquiry attachment is stored again under panel
        // inquiryattachpanel, owned by the new bill. The first recorded operation is the backend
        // save of sou_compare.
        f.open().invokeOperation("tocompare");
        DynamicObject bill = Store.get().all("sou_compare").iterator().next();
        assertEquals(1, bill.getDynamicObjectCollection("materialentry").size());
        DynamicObject quoteB = bill.getDynamicObjectCollection("quoentry").get(1);
        DynamicObject copied = quoteB.getDynamicObjectCollection("quoentryatt").get(0).getDynamicObject("fbasedataid");
        assertEquals("b.pdf files/b.pdf B", copied.getString("name") + " " + copied.getString("url") + " "
                + copied.getString("status"));
        assertEquals(0, bill.getDynamicObjectCollection("quoentry").get(0).getDynamicObjectCollection("quoentryatt").size());
        assertEquals("i.pdf files/i.pdf", Store.get().all("bd_attachment").stream()
                .filter(a -> "inquiryattachpanel".equals(a.getString("panelkey")) && bill.getPkValue().equals(a.get("ownerid")))
                .map(a -> a.getString("name") + " " + a.getString("url")).collect(Collectors.joining()));
        assertEquals("savebackend sou_compare", Store.get().operations.get(0).get("key") + " "
                + Store.get().operations.get(0).get("entity"));
    }
}
