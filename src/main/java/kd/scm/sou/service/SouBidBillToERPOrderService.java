package kd.scm.sou.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 竞价定标单所选分录按中标供应商、中标价生成 ERP 采购订单
 */
public class SouBidBillToERPOrderService {

    /**
     * @param bills 竞价定标单
     * @param entryIds 所选分录 id
     * @param botpRule 转换规则，可为空
     * @return title、message
     */
    public Map<String, Object> pushERPOrder(DynamicObject[] bills, Set<Long> entryIds, String botpRule) {
        return PurOrderPushHelper.push("sou_bidbillcfm", "entryentity", bills, entryIds, botpRule, "winsupplier", "winprice", "wintaxprice");
    }
}
