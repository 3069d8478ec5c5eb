// Stand-in for the maker's conversion helpers.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtil {

    /** The value as a BigDecimal; null or blank give zero. */
    public static BigDecimal getBigDecimalPro(Object value) {
        return DynamicObject.toBigDecimal(value);
    }

    /**
     * The quantity in the destination unit by the unit conversion of the material (bd_measureunitconv with
     * materialid), else the general one (materialid 0): numerator / denominator per source unit. Zero where no
     * conversion exists.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject destUnit) {
        if (qty == null || srcUnit == null || destUnit == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(destUnit.getPkValue())) {
            return qty;
        }
        QFilter units = new QFilter("srcmuid", "=", srcUnit.getPkValue()).and("desmuid", "=", destUnit.getPkValue());
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                new QFilter[] { units, new QFilter("materialid", "=", material == null ? 0L : material.getPkValue()) });
        if (conv == null) {
            conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                    new QFilter[] { units, new QFilter("materialid", "=", 0L) });
        }
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ZERO;
        }
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10,
                RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** The values joined with commas. */
    public static String objs2str(Object[] values) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(","));
    }

    /** The parts of the text between the separators; none for blank text. */
    public static Object[] str2objs(String text, String separator) {
        if (text == null || text.trim().isEmpty()) {
            return new Object[0];
        }
        List<Object> parts = new ArrayList<>();
        for (String part : text.split(Pattern.quote(separator))) {
            parts.add(part.trim());
        }
        return parts.toArray();
    }

    public static List<Long> getLongList(List<Object> ids) {
        return ids.stream().map(id -> DynamicObject.toBigDecimal(id).longValue()).collect(Collectors.toList());
    }

    /** The numbers joined with commas, e.g. row numbers of a message. */
    public static String integerList2str(List<Integer> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public static List<Long> stringObjList2longObjList(List<Object> values) {
        return getLongList(values);
    }
}
