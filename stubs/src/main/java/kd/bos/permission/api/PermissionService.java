// TEMP stand-in for the host platform's permission service (h1a writes it).
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    QFilter getOperationRuleFilter(String appId, String entityId, String operateKey, long userId);
}
