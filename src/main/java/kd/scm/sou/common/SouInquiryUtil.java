/*
 * Queries and checks for an inquiry's comparison bills, all linked by the inquiry bill number
 * stored in inquiryno. verifyCompareResult checks stored data only: it rereads the inquiry's
 * status and looks for an audited comparison bill, returning a "succed"/"message" map for the
 * caller to show.
 */
package kd.scm.sou.common;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 询价单工具
 */
public class SouInquiryUtil {

    /**
     * 询价单已生成的暂存（未提交）比价单
     */
    public static DynamicObject[] getSavedCompareData(String inquiryBillNo) {
        // Only id, billno and billstatus are loaded, so the returned objects carry just those
        // fields.
        return BusinessDataServiceHelper.load("sou_compare", "id,billno,billstatus",
                new QFilter[]{new QFilter("inquiryno", "=", inquiryBillNo).and("billstatus", "=",
                        BillStatusEnum.SAVE.getVal())});
    }

    /**
     * 询价单已生成的比价单，按单据状态从高到低（已审核、已提交、暂存）
     */
    public static DynamicObject[] getCompareData(String inquiryBillNo) {
        // Rows are sorted descending by billstatus code, so callers reading the first element get
        // the highest status code.
        return BusinessDataServiceHelper.load("sou_compare", "id,billno,billstatus",
                new QFilter[]{new QFilter("inquiryno", "=", inquiryBillNo)}, "billstatus desc");
    }

    /**
     * 能否查看比价结果：询价单已审核且已生成已审核的比价单。"succed" 为 "true"/"false"，不通过时 "message" 为提示
     */
    public static Map<String, Object> verifyCompareResult(DynamicObject inquiry, String operateName) {
        Map<String, Object> result = new HashMap<>(2);
        String billNo = inquiry.getString("billno");
        // The status is reread from the database by bill number, so only the saved status counts,
        // not unsaved changes on the passed object.
        DynamicObject stored = QueryServiceHelper.queryOne("sou_inquiry", "billstatus",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        if (stored == null || !BillStatusEnum.AUDIT.getVal().equals(stored.getString("billstatus"))) {
            result.put("succed", "false");
            result.put("message", MessageFormat.format(ResManager.loadKDString("询价单未审核，不能{0}。",
                    "SouInquiryUtil_0", "scm-sou-formplugin"), operateName));
            return result;
        }
        // One audited comparison bill for this inquiry is enough; other comparison bills in other
        // states do not block.
        boolean hasAudited = QueryServiceHelper.exists("sou_compare", new QFilter[]{new QFilter("inquiryno", "=", billNo)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getVal())});
        if (!hasAudited) {
            result.put("succed", "false");
            // The comparison bill's display name and the operation name fill the two placeholders,
            // so the text follows the current metadata language.
            result.put("message", MessageFormat.format(ResManager.loadKDString("询价单还没有已审核的{0}，不能{1}。",
                    "SouInquiryUtil_1", "scm-sou-formplugin"), SouCommonUtil.getBillNameByBillEntity("sou_compare"),
                    operateName));
            return result;
        }
        result.put("succed", "true");
        return result;
    }
}
