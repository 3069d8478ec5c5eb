// Stand-in for the host platform's service factory: the permission service, which grants by default.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {
    private static final PermissionService PERMISSIONS = (appId, entity, operationKey, userId) -> null;

    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            return type.cast(PERMISSIONS);
        }
        // Other services throw here, unlike on the platform.
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
