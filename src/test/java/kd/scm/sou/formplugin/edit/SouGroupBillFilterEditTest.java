/*
 * Tests operator-group filtering on the inquiry. seed stores a purchase org and a bd_operator
 * record that puts the current user in group 11. Each test then reads either the QFilters an F7
 * list receives when opened from the bill or the rows the inquiry list returns. The person F7 is
 * limited to the user's groups and the operator F7 also to usable enabled groups. The inquiry list
 * shows only bills whose operator belongs to the user's groups.
 */
package kd.scm.sou.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.sou.formplugin.GroupFilterContantParser;

class SouGroupBillFilterEditTest {
    /**
     * Id of the org stored in seed; every inquiry opened here uses it as its org.
     */
    private long org;

    @BeforeEach
    void seed() {
        Store.reset();
        DynamicObject purOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
        save(purOrg);
        org = purOrg.getLong("id");
        DynamicObject operator = BusinessDataServiceHelper.newDynamicObject("bd_operator");
        operator.set("operator", RequestContext.get().getCurrUserId());
        // Group 11 is the value the person filter and the list filtering are checked against.
        operator.set("operatorgrpid", 11L);
        save(operator);
    }

    /**
     * Returns the same object after saving, so the id assigned on save can be read from it.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject group(long createOrg, String enable) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
        group.set("createorg", createOrg);
        group.set("enable", enable);
        return save(group);
    }

    private FormView inquiry() {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("sou_inquiry");
        FormView view = FormHost.open(param);
        // The org is set after opening, so the F7 filters are built for the bill org.
        view.setValue("org", org);
        return view;
    }

    /**
     * Expects a filter whose value is a collection, such as an in-list of ids.
     */
    private static Set<Object> values(QFilter filter) {
        return new HashSet<>((java.util.Collection<?>) filter.getValue());
    }

    @Test
    void personListIsLimitedToTheUsersGroups() {
        List<QFilter> filters = inquiry().openF7("person", -1).getListFilterParameter().getQFilters();

        // There is a single filter, on operatorgrpid, with the group 11 from seed.
        assertEquals(1, filters.size());
        assertEquals("operatorgrpid", filters.get(0).getProperty());
        assertEquals(new HashSet<>(Arrays.asList(11L)), values(filters.get(0)));
    }

    @Test
    void operatorListIsAlsoLimitedToTheEnabledGroupsTheBillOrgMayUse() {
        // Of four groups, only the enabled one of the bill org and the enabled one with createorg
        // 0 pass. The disabled group and the group of org + 1 are left out.
        DynamicObject own = group(org, "1");
        DynamicObject shared = group(0L, "1");
        group(org, "0");
        group(org + 1, "1");

        List<QFilter> filters = inquiry().openF7("operator", -1).getListFilterParameter().getQFilters();

        assertEquals(2, filters.size());
        // The second filter holds exactly the allowed group ids.
        assertEquals(new HashSet<>(Arrays.asList(own.getLong("id"), shared.getLong("id"))), values(filters.get(1)));
    }

    @Test
    void theInquiryListShowsOnlyTheBillsOfTheUsersOperatorGroups() {
        // Loads the operator record saved in seed, which links the current user to group 11.
        DynamicObject own = BusinessDataServiceHelper.load("bd_operator", "", null)[0];
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bd_operator");
        other.set("operatorgrpid", 12L);
        save(other);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_inquiry");
        bill.set("operator", own);
        save(bill);
        DynamicObject hidden = BusinessDataServiceHelper.newDynamicObject("sou_inquiry");
        hidden.set("operator", other);
        save(hidden);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("sou_inquiry");

        List<DynamicObject> rows = ((ListView) FormHost.open(param)).getRows();
        // Only the bill whose operator is in group 11 is listed, and the group-12 bill is hidden.
        assertEquals(Arrays.asList(bill.getPkValue()), rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // parse returns null for "person.number".
        assertNull(new GroupFilterContantParser().parse("person.number"));
        // Without an operator record for the current user, the list is no longer limited and shows
        // both bills.
        Store.get().delete("bd_operator", own.getPkValue());
        assertEquals(2, ((ListView) FormHost.open(param)).getRows().size());
    }
}
