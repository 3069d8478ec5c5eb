// Stand-in for the host platform's base-data service: visibility by org and unit conversion on the store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** Base data an org may use: created by that org, or shared (no creating org). */
    public static QFilter getBaseDataFilter(String entity, long orgId) {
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

    // TEMP member (h3): HOST.md signature, trivial body.
    public static Map<String, Object> getExchangeRateMap(Long locCurr, Long curr, long rateTableId, Date date) {
        return new HashMap<>();
    }
}
