// Stand-in for the maker's group standards of supplier and material F7 lists.
package kd.scm.common.sdk.sdkutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The list gets the id of its group standard (bd_suppliergroupstandard, bd_materialgroupstandard: the first
 * stored; for materials the app's own first) as its custom parameter "groupStandard".
 */
public class GroupStandardUtil {

    public static void getSupplierGroupStandard(ListShowParameter parameter) {
        setGroupStandard(parameter, QueryServiceHelper.queryOne("bd_suppliergroupstandard", "id", null));
    }

    public static void getMaterialGroupStandard(ListShowParameter parameter, String appId) {
        DynamicObject standard = QueryServiceHelper.queryOne("bd_materialgroupstandard", "id",
                new QFilter("app", "=", appId).toArray());
        setGroupStandard(parameter, standard != null ? standard
                : QueryServiceHelper.queryOne("bd_materialgroupstandard", "id", null));
    }

    private static void setGroupStandard(ListShowParameter parameter, DynamicObject standard) {
        if (standard != null) {
            parameter.setCustomParam("groupStandard", standard.getLong("id"));
        }
    }
}
