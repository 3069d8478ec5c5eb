/*
 * Checks that SouContactUpgradeTask sums the qty of every purchase-contract row whose srcentryid
 * holds a compare line's id, and writes that total into the line's contractqty. It also checks
 * that the task reports success through its custom data and its progress. The compare bill is
 * saved first so that its lines have ids the contract rows can point to, and the result is read
 * back by reloading the bill from the store.
 */
package kd.scm.sou.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouContactUpgradeTaskTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void sumsTheContractQuantitiesOfEveryCompareLineAndReportsSuccess() {
        DynamicObject compare = BusinessDataServiceHelper.newDynamicObject("sou_compare");
        compare.getDynamicObjectCollection("materialentry").addNew();
        compare.getDynamicObjectCollection("materialentry").addNew();
        SaveServiceHelper.save(new DynamicObject[]{compare});
        // Only the first compare line is referenced, so the second line is expected to end with a
        // contractqty of zero.
        String lineId = compare.getDynamicObjectCollection("materialentry").get(0).getString("id");
        // Two contracts point at the same line with 3 and 4.5, so the expected total is 3 + 4.5 =
        // 7.5.
        for (String qty : new String[]{"3", "4.5"}) {
            DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
            DynamicObject row = contract.getDynamicObjectCollection("billentry").addNew();
            row.set("srcentryid", lineId);
            row.set("qty", new BigDecimal(qty));
            SaveServiceHelper.save(new DynamicObject[]{contract});
        }
        SouContactUpgradeTask task = new SouContactUpgradeTask();

        task.execute(RequestContext.get(), new HashMap<>());

        DynamicObject upgraded = BusinessDataServiceHelper.loadSingle(compare.getPkValue(), "sou_compare");
        // compareTo is used rather than equals, because BigDecimal.equals also compares scale, and
        // the scale of the stored sum is not fixed by this test.
        assertEquals(0, new BigDecimal("7.5").compareTo(
                upgraded.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("contractqty")));
        assertEquals(0, upgraded.getDynamicObjectCollection("materialentry").get(1).getBigDecimal("contractqty").signum());
        assertEquals("true", task.getCustomData().get("success"));
        assertEquals(0, task.getProgress().get(1)[0]);
    }
}
