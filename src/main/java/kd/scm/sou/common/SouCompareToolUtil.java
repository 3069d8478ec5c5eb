/*
 * Runs the quote query behind the comparison tool, passing the caller's field-to-operator-to-value
 * conditions and sort order straight to ORMUtil and wrapping the returned rows under the key
 * "quote".
 */
package kd.scm.sou.common;

import java.util.HashMap;
import java.util.Map;

import kd.scm.common.ORMUtil;

/**
 * 比较工具取数
 */
public class SouCompareToolUtil {

    /**
     * 按条件（字段 -> {比较符 -> 值}）查询报价，"quote" 为报价行：
     * 第 0 列单据 id，及 supplier、billno、billdate、sumtaxamount、srcentryid、price
     */
    public static Map<String, Object> getQuoteByInquiry(String entityId, Map<String, Map<String, Object>> params,
            String orderBys) {
        Map<String, Object> result = new HashMap<>(1);
        // Selecting material entry fields means one result row per quote material entry, so a
        // quote bill with several entries appears several times.
        result.put("quote", ORMUtil.queryDynamicObjectCollection(entityId, "id,supplier,billno,billdate,sumtaxamount,"
                + "materialentry.srcentryid srcentryid,materialentry.price price", params, orderBys));
        return result;
    }
}
