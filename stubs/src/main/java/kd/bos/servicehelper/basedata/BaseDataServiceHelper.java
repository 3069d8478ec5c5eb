// Stand-in for the host platform's base-data service on the store: visibility by org, unit conversion, and
// exchange rates. A company's rate table is the "exratetable" reference of its bos_org object; rates are
// "bd_exrate" objects: exratetable, orgcurr (source currency), curr (target currency), excval (the rate),
// quotetype (true: indirect, 1 target = excval source; false: direct, 1 source = excval target), and the
// optional validity dates effdate and expdate.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** Base data an org may use: created by that org, or shared (no creating org). */
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        // The entity is ignored here, unlike on the platform, which filters by the entity's
        // base-data control strategy.
        return new QFilter("createorg", "in", Arrays.asList(orgId, 0L));
    }

    /**
     * The quantity in the destination unit: by the material's conversion (bd_measureunitconv with materialid),
     * else the general one, numerator / denominator per source unit.
     */
    public static BigDecimal getDesmuCount(Long materialId, Long srcUnitId, BigDecimal qty, Long destUnitId) {
        if (qty == null || srcUnitId == null || destUnitId == null || srcUnitId.equals(destUnitId)) {
            return qty;
        }
        QFilter units = new QFilter("srcmuid", "=", srcUnitId).and("desmuid", "=", destUnitId);
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                new QFilter[] { units, new QFilter("materialid", "=", materialId == null ? 0L : materialId) });
        if (conv == null) {
            conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                    new QFilter[] { units, new QFilter("materialid", "=", 0L) });
        }
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return qty;
        }
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10,
                RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** {"exchangeRateTableID": the company's rate table}, or an empty map when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject company = companyId == null ? null : Store.get().stored("bos_org", companyId);
        long tableId = company == null ? 0L : DynamicObject.toBigDecimal(company.get("exratetable")).longValue();
        if (tableId != 0L) {
            info.put("exchangeRateTableID", tableId);
        }
        return info;
    }

    /** The factor turning an amount in one currency into the other on the date; null when the table has no rate. */
    public static BigDecimal getExchangeRate(long rateTableId, long fromCurr, long toCurr, Date date) {
        DynamicObject rate = rate(rateTableId, fromCurr, toCurr, date);
        boolean reverse = rate == null;
        if (reverse) {
            rate = rate(rateTableId, toCurr, fromCurr, date);
        }
        if (rate == null || rate.getBigDecimal("excval").signum() == 0) {
            return null;
        }
        BigDecimal excval = rate.getBigDecimal("excval");
        return reverse != rate.getBoolean("quotetype") ? BigDecimal.ONE.divide(excval, 10, RoundingMode.HALF_UP)
                : excval;
    }

    /**
     * How the second currency is quoted in the first (local) one on the date: {"exchangeRate": the rate,
     * "quoteType": true for an indirect quote}; a rate stored the other way round counts with the quote type
     * turned; no rate gives exchangeRate null and quoteType false.
     */
    public static Map<String, Object> getExchangeRateMap(Long locCurr, Long curr, long rateTableId, Date date) {
        Map<String, Object> quote = new HashMap<>();
        DynamicObject rate = rate(rateTableId, curr, locCurr, date);
        boolean reverse = rate == null;
        if (reverse) {
            rate = rate(rateTableId, locCurr, curr, date);
        }
        quote.put("exchangeRate", rate == null ? null : rate.getBigDecimal("excval"));
        quote.put("quoteType", rate != null && reverse != rate.getBoolean("quotetype"));
        return quote;
    }

    /** The rate of the table from one currency to the other in force on the date, the latest to take effect. */
    private static DynamicObject rate(long rateTableId, Long fromCurr, Long toCurr, Date date) {
        QFilter filter = new QFilter("exratetable", "=", rateTableId).and("orgcurr", "=", fromCurr).and("curr", "=",
                toCurr);
        DynamicObject found = null;
        for (DynamicObject rate : Query.find("bd_exrate", filter.toArray(), null)) {
            Date effective = rate.getDate("effdate");
            Date expiry = rate.getDate("expdate");
            boolean inForce = date == null || ((effective == null || !effective.after(date))
                    && (expiry == null || !expiry.before(date)));
            if (inForce && (found == null || Query.compareValues(effective, found.getDate("effdate")) > 0)) {
                found = rate;
            }
        }
        return found;
    }
}
