// Stand-in for the maker's exchange rates.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Rates are bd_exrate records: in table exratetable, one unit of currency orgcurr is excval units of currency curr
 * from effectdate on. The rate of a pair is the newest in effect; the reverse pair's gives its inverse.
 */
public class ExchangeHelper {

    /** The rate converting the second currency into the first in the org's rate table; null where none is kept. */
    public static BigDecimal getExChangeRateByOrg(Long toCurrId, Long fromCurrId, Long orgId) {
        Map<String, Long> settings = ExchrateUtil.getCurrencyAndExRateTable(orgId);
        return getExchangeRate(fromCurrId, toCurrId, settings == null ? 0L : settings.get("exchangeRateTableID"));
    }

    /** The rate from one currency to another in the table: one for the same currency, null where none is kept. */
    static BigDecimal getExchangeRate(long fromCurrId, long toCurrId, long tableId) {
        if (fromCurrId == toCurrId) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(fromCurrId, toCurrId, tableId);
        if (rate != null) {
            return rate;
        }
        BigDecimal reverse = rate(toCurrId, fromCurrId, tableId);
        return reverse == null || reverse.signum() == 0 ? null
                : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(long fromCurrId, long toCurrId, long tableId) {
        QFilter filter = new QFilter("exratetable", "=", tableId).and("orgcurr", "=", fromCurrId)
                .and("curr", "=", toCurrId);
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "excval,effectdate", filter.toArray(),
                "effectdate desc")) {
            if (row.getDate("effectdate") == null || !row.getDate("effectdate").after(TimeServiceHelper.now())) {
                return row.getBigDecimal("excval");
            }
        }
        return null;
    }
}
