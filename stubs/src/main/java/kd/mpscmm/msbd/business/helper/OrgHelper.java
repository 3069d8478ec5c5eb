// Stand-in for the maker's org relations between org views.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Relations are bos_org_relation records: fromorg (view fromviewtype) serves toorg (view toviewtype). */
public class OrgHelper {

    /**
     * The orgs related to orgId: with directOrgType "fromorg" the orgs of view fromViewType that orgId serves in
     * view toViewType; otherwise the orgs of view toViewType that orgId (in view fromViewType) serves. The ids
     * are under "orgId".
     */
    public static Map<String, Object> getOrgRelation(long orgId, String fromViewType, String toViewType,
            String directOrgType) {
        boolean from = "fromorg".equals(directOrgType);
        QFilter filter = new QFilter(from ? "toorg" : "fromorg", "=", orgId).and("fromviewtype", "=", fromViewType)
                .and("toviewtype", "=", toViewType);
        String related = from ? "fromorg" : "toorg";
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", related, filter.toArray(), "id")) {
            orgIds.add(row.getLong(related));
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("orgId", orgIds);
        return result;
    }
}
