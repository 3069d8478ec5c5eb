/*
 * Checks that the quote list filters the stored quotes on bizstatus and opentype. Of four quotes,
 * the list must show only BJ-3 and BJ-4, in that order.
 */
package kd.scm.sou.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouQuoteListTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void theListShowsOnlyQuotesOfOpenedOrVisibleInquiries() {
        // Each row is billno, bizstatus, opentype. BJ-1 and BJ-2 have bizstatus A with opentype 2
        // or 3 and are hidden; BJ-3 is shown because of bizstatus B despite opentype 2; BJ-4 is
        // shown because of opentype 1 despite bizstatus A.
        String[][] quotes = {{"BJ-1", "A", "2"}, {"BJ-2", "A", "3"}, {"BJ-3", "B", "2"}, {"BJ-4", "A", "1"}};
        for (String[] values : quotes) {
            DynamicObject quote = BusinessDataServiceHelper.newDynamicObject("sou_quote");
            quote.set("billno", values[0]);
            quote.set("bizstatus", values[1]);
            quote.set("opentype", values[2]);
            SaveServiceHelper.save(new DynamicObject[]{quote});
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("sou_quote");

        ListView list = (ListView) FormHost.open(param);

        assertEquals(Arrays.asList("BJ-3", "BJ-4"),
                list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
    }
}
