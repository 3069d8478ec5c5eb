// Stand-in for the maker's currency settings of an org.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExchrateUtil {

    /**
     * The org's base currency ("baseCurrencyID") and exchange rate table ("exchangeRateTableID"), kept on bos_org
     * as basecurrency and exratetable; null where the org has neither.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "basecurrency,exratetable",
                new QFilter("id", "=", orgId).toArray());
        if (org == null || org.getLong("basecurrency") == 0L && org.getLong("exratetable") == 0L) {
            return null;
        }
        Map<String, Long> map = new HashMap<>(2);
        map.put("baseCurrencyID", org.getLong("basecurrency"));
        map.put("exchangeRateTableID", org.getLong("exratetable"));
        return map;
    }
}
