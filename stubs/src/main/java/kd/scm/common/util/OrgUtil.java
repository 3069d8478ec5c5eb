// Stand-in for the maker's org permission helpers: every permission is granted, so the orgs are the enabled
// purchase orgs (bos_org with fispurchase) of the store.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

public class OrgUtil {

    public static List<Long> getAllPurPermssionOrgs(String entityId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                new QFilter[] { new QFilter("fispurchase", "=", true) }, "id")) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }

    /** The purchase orgs whose data of the entity the user may view: with every permission granted, all of them. */
    public static List<Long> getAllPurViewPermissionOrgs(String entityId) {
        return getAllPurPermssionOrgs(entityId);
    }

    /** The orgs of view toViewType that orgId (in view fromViewType) serves, e.g. a purchase org's accounting orgs. */
    @SuppressWarnings("unchecked")
    public static List<Long> getToOrg(String fromViewType, String toViewType, Long orgId) {
        return (List<Long>) OrgHelper.getOrgRelation(orgId, fromViewType, toViewType, "toorg").get("orgId");
    }
}
