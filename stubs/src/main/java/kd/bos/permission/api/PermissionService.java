// Stand-in for the host platform's permission service.
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
    /** The data rule filter of an operation for the user; null when no rule limits it. */
    QFilter getOperationRuleFilter(String appId, String entity, String operationKey, long userId);
}
