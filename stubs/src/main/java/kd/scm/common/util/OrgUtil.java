// Stand-in for the maker's org permission helpers: every permission is granted, so the orgs are the enabled
// purchase orgs (bos_org with fispurchase) of the store.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {

    public static List<Long> getAllPurPermssionOrgs(String entityId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                new QFilter[] { new QFilter("fispurchase", "=", true) }, "id")) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
