/*
 * Looks up an inquiry bill by its number and checks that it is audited, that it is opened or
 * partly opened, and that entries were chosen. It then packs the bill fields and the next round
 * number into a parameter map for the round-quote form. Failure and success come back in the same
 * map as string flags, not as exceptions.
 */
package kd.scm.sou.common.helper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;

/**
 * 轮次报价前的校验及轮次报价界面参数
 */
public class CompareInfoHelper {

    /**
     * 校验询价单能否进行轮次报价。
     * 结果中 "success" 为 "true"/"false"，失败时 "message" 为提示；成功时带上轮次报价界面的参数：
     * inquiryEntryIds（JSON）、billid、org、billno、enddate、inquirytitle、curr、operateName 及下一轮次 turns。
     */
    public static Map<String, Object> wrapTurnParam(String inquiryBillNo, Set<Long> inquiryEntryIds, String operateName) {
        Map<String, Object> result = new HashMap<>();
        // Set first so that every early return below reports failure; only the full path switches
        // it to "true".
        result.put("success", "false");
        DynamicObject inquiry = QueryServiceHelper.queryOne("sou_inquiry",
                "id,org,billno,enddate,inquirytitle,curr,turns,billstatus,bizstatus",
                new QFilter[]{new QFilter("billno", "=", inquiryBillNo)});
        if (inquiry == null) {
            result.put("message", ResManager.loadKDString("未找到询价单。", "CompareInfoHelper_0", "scm-sou-formplugin"));
            return result;
        }
        String bizStatus = inquiry.getString("bizstatus");
        // Both checks must pass: billstatus must be the audited value, and bizstatus must be
        // opened or partly opened. Any other combination fails with the operateName message.
        if (!BillStatusEnum.AUDIT.getVal().equals(inquiry.getString("billstatus"))
                || !(BizStatusEnum.OPENEDTHEBID.getVal().equals(bizStatus)
                || BizStatusEnum.PART_OPENEDTHEBID.getVal().equals(bizStatus))) {
            result.put("message", MessageFormat.format(ResManager.loadKDString("询价单项目状态为已开标的才能{0}。",
                    "CompareInfoHelper_1", "scm-sou-formplugin"), operateName));
            return result;
        }
        if (inquiryEntryIds == null || inquiryEntryIds.isEmpty()) {
            result.put("message", MessageFormat.format(ResManager.loadKDString("没有可{0}的询价明细。",
                    "CompareInfoHelper_2", "scm-sou-formplugin"), operateName));
            return result;
        }
        // The round is read here and incremented when the map is filled, after trimming: a stored
        // "3" becomes "4".
        String turns = inquiry.getString("turns");
        result.put("success", "true");
        // The entry id set is serialised to a JSON string; the other values are put as they were
        // read from the bill.
        result.put("inquiryEntryIds", SerializationUtils.toJsonString(inquiryEntryIds));
        result.put("billid", inquiry.getLong("id"));
        result.put("org", inquiry.getLong("org"));
        result.put("billno", inquiry.getString("billno"));
        result.put("enddate", inquiry.getDate("enddate"));
        result.put("inquirytitle", inquiry.getString("inquirytitle"));
        result.put("curr", inquiry.getLong("curr"));
        result.put("operateName", operateName);
        // 下一轮次：空轮次视为第 1 轮
        result.put("turns", turns.trim().isEmpty() ? "2" : String.valueOf(Integer.parseInt(turns.trim()) + 1));
        return result;
    }
}
