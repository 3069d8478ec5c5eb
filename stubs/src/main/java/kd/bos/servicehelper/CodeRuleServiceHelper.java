// TEMP
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityId, DynamicObject bill, String orgId) {
        return null;
    }
}
