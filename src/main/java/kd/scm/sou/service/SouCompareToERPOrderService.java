/*
 * Pushes the selected materialentry rows of compare bills through the shared helper, using
 * supplier, price and taxprice, and returns the helper's map unchanged.
 */
package kd.scm.sou.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 比价单所选分录生成 ERP 采购订单
 */
public class SouCompareToERPOrderService {

    /**
     * @param bills 比价单
     * @param entryIds 所选物料分录 id
     * @param botpRule 转换规则，可为空
     * @return title、message
     */
    public Map<String, Object> pushERPOrder(DynamicObject[] bills, Set<Long> entryIds, String botpRule) {
        return PurOrderPushHelper.push("sou_compare", "materialentry", bills, entryIds, botpRule, "supplier", "price", "taxprice");
    }
}
