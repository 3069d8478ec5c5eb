// Stand-in for the maker's external-system switches: an integration counts as configured when an enabled
// pbd_apiconfig record of its kind (number EAS, CQSCM or XKSCM) is in the store.
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiConfigUtil {

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XKSCM");
    }

    private static boolean hasConfig(String kind) {
        return QueryServiceHelper.exists("pbd_apiconfig",
                new QFilter[] { new QFilter("number", "=", kind).and("enable", "=", true) });
    }
}
