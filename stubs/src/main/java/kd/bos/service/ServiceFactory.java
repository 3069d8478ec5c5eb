// TEMP stand-in for the host platform's service factory (h1a writes it).
package kd.bos.service;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        return (PermissionService) (appId, entityId, operateKey, userId) -> null;
    }
}
