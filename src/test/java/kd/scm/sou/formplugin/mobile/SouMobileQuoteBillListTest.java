/*
 * Checks the tab filter on the mobile quote list, using three seeded quotes with bizstatus A, B
 * and C. The activeTab custom parameter picks the tab shown first, and selecting another tab on
 * the tabap control changes the rows of the same view.
 */
package kd.scm.sou.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouMobileQuoteBillListTest {

    @BeforeEach
    void seed() {
        Store.reset();
        for (String status : new String[]{"A", "B", "C"}) {
            DynamicObject quote = BusinessDataServiceHelper.newDynamicObject("sou_quote");
            quote.set("billno", "BJ-" + status);
            quote.set("bizstatus", status);
            SaveServiceHelper.save(new DynamicObject[]{quote});
        }
    }

    private static List<String> shown(ListView list) {
        return list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void theTabsListQuotesBeingQuotedOpenedOrAll() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("sou_quote_moblist");
        param.setBillFormId("sou_quote");
        // noreceipt shows only the bizstatus A quote, nostorage only the B quote, and all shows
        // every quote.
        param.setCustomParam("activeTab", "noreceipt");

        ListView list = (ListView) FormHost.open(param);

        Tab tab = list.getControl("tabap");
        assertEquals("noreceipt", tab.getCurrentTab());
        assertEquals(Arrays.asList("BJ-A"), shown(list));
        tab.select("nostorage");
        assertEquals(Arrays.asList("BJ-B"), shown(list));
        tab.select("all");
        assertEquals(Arrays.asList("BJ-A", "BJ-B", "BJ-C"), shown(list));
        // The info panel stays hidden on this form.
        assertFalse(list.isVisible("infopanel"));
        // With activeTab removed from the same param object, a newly opened list shows all three
        // quotes.
        param.getCustomParams().remove("activeTab");
        assertEquals(3, shown((ListView) FormHost.open(param)).size());
    }
}
