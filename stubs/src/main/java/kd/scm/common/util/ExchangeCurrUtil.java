// Stand-in for the maker's currency conversion of prices.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExchangeCurrUtil {

    /**
     * The price converted from one currency to another by the rate table, at the price precision of the target
     * currency where it has one; null where no rate is kept. Rates are cached per currency pair.
     */
    public static BigDecimal exchangeTaxprice(long fromCurrId, long toCurrId, long exchangeTableId, BigDecimal price,
            Map<Long, BigDecimal> rateCache) {
        long pair = (fromCurrId << 32) ^ toCurrId;
        BigDecimal rate = rateCache.get(pair);
        if (rate == null) {
            rate = ExchangeHelper.getExchangeRate(fromCurrId, toCurrId, exchangeTableId);
            if (rate == null) {
                return null;
            }
            rateCache.put(pair, rate);
        }
        BigDecimal converted = price.multiply(rate);
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "priceprecision",
                new QFilter("id", "=", toCurrId).toArray());
        return currency == null || currency.get("priceprecision") == null ? converted
                : converted.setScale(currency.getInt("priceprecision"), RoundingMode.HALF_UP);
    }
}
