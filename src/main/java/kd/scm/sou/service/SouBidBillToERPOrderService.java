/*
 * Runs the shared order push on entryentity, reading winsupplier, winprice and wintaxprice from
 * each entry.
 */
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
     * @return title、message：生成成功时 message 为空（调用方据此把单据置为已执行），否则为失败原因
     */
    public Map<String, Object> pushERPOrder(DynamicObject[] bills, Set<Long> entryIds, String botpRule) {
        Map<String, Object> result = PurOrderPushHelper.push("sou_bidbillcfm", "entryentity", bills, entryIds, botpRule, "winsupplier", "winprice", "wintaxprice");
        // Success is detected by the succed flag. Clearing message then leaves only title and
        // succed meaningful.
        if ("true".equals(result.get("succed"))) {
            result.put("message", "");
        }
        return result;
    }
}
