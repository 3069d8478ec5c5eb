// Stand-in for the host platform's list permission filters: permissions grant by default, so no filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class PermissionFilterUtil {

    public static List<QFilter> getListPermissionFilters(MainEntityType entityType, boolean checkOrg, String appId,
            Object permissionItem, UserService userService) {
        return new ArrayList<>();
    }
}
