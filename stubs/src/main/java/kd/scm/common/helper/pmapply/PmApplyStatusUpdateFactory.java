// Stand-in for the maker's factory of requisition status updates.
package kd.scm.common.helper.pmapply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract class PmApplyStatusUpdateFactory {

    public abstract PmApplyStatusUpdate create(String entityId, String operation, String extra, DynamicObject[] bills);

    /** An update that tells the requisition service the operation on the requisitions the bills' lines came from. */
    protected PmApplyStatusUpdate update(String entityId, String operation, DynamicObject[] bills) {
        return () -> {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject bill : bills) {
                for (DynamicObject line : bill.getDynamicObjectCollection("materialentry")) {
                    if ("pm_purapplybill".equals(line.getString("srcbilltype")) && !line.getString("srcbillid").isEmpty()) {
                        ids.add(Long.valueOf(line.getString("srcbillid")));
                    }
                }
            }
            Map<String, Object> param = new HashMap<>();
            param.put("ids", ids);
            param.put("entity", entityId);
            param.put("operation", operation);
            DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upApplyStatus", param);
        };
    }
}
