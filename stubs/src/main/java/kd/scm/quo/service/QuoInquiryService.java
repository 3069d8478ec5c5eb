// Stand-in for the maker's quote-module inquiry service (IQuoInquiryService), reached through service dispatch.
package kd.scm.quo.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class QuoInquiryService {

    /**
     * Whether a quote may be entered for the inquiry: it must be audited, still quoting (status "A") and before its
     * end date. "succed" is "true"/"false", with the reason in "message".
     */
    public static Map<String, Object> verifyQuote(Object inquiryId) {
        DynamicObject inquiry = QueryServiceHelper.queryOne("sou_inquiry", "billstatus,bizstatus,enddate",
                new QFilter("id", "=", inquiryId).toArray());
        String message = null;
        if (inquiry == null || !"C".equals(inquiry.getString("billstatus")) || !"A".equals(inquiry.getString("bizstatus"))) {
            message = ResManager.loadKDString("询价单不是已审核的报价中单据，不能报价。", "QuoInquiryService_0", "scm-quo-common");
        } else if (inquiry.getDate("enddate") != null && !inquiry.getDate("enddate").after(TimeServiceHelper.now())) {
            message = ResManager.loadKDString("询价单已过报价截止时间，不能报价。", "QuoInquiryService_1", "scm-quo-common");
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("succed", String.valueOf(message == null));
        result.put("message", message);
        return result;
    }
}
