// Stand-in for the maker's supplier-side users of business partners.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The users are bos_bizpartneruser records: bizpartner, user, isadmin (the partner's administrators). */
public class BizPartnerUtil {

    public static List<Long> getSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        return users(new QFilter("bizpartner", "in", bizPartnerIds));
    }

    public static List<Long> getAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        return users(new QFilter("bizpartner", "in", bizPartnerIds).and("isadmin", "=", true));
    }

    private static List<Long> users(QFilter filter) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "user", filter.toArray(), "id")) {
            if (!users.contains(row.getLong("user"))) {
                users.add(row.getLong("user"));
            }
        }
        return users;
    }
}
