/*
 * Checks that opening the generic list form for inquiry bills installs SouListDataProvider as its
 * data provider, and that the filter set on the show parameter reaches that provider. Two bills
 * are stored and the filter keeps only XJ-2, so the opened view must hold exactly that one row.
 */
package kd.scm.sou.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouCoreBillListPluginTest {

    @BeforeEach
    void reset() {
        // Empties the Store before each test so that bills saved by an earlier test cannot appear
        // in this list.
        Store.reset();
    }

    @Test
    void aSourcingListShowsTheStoredBillsThroughTheSourcingDataProvider() {
        for (String no : new String[]{"XJ-1", "XJ-2"}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_inquiry");
            bill.set("billno", no);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("sou_inquiry");
        // The QFilter is added to the show parameter before the list opens, so the provider has it
        // when it loads rows; with two bills stored, a single remaining row shows that the filter
        // was applied.
        param.getListFilterParameter().getQFilters().add(new QFilter("billno", "=", "XJ-2"));

        ListView list = (ListView) FormHost.open(param);

        assertTrue(list.getProvider() instanceof SouListDataProvider);
        assertEquals(1, list.getRows().size());
        assertEquals("XJ-2", list.getRows().get(0).getString("billno"));
    }
}
