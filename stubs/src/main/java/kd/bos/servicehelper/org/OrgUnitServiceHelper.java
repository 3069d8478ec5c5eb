// Stand-in for the host platform's org service: an org's company is the "company" reference of its bos_org
// object in the store.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

    /** {"id": company id}, or an empty map when the org or its company is unknown. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkEnable) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = orgId == null ? null : Store.get().stored("bos_org", orgId);
        long companyId = org == null ? 0L : DynamicObject.toBigDecimal(org.get("company")).longValue();
        if (companyId != 0L) {
            company.put("id", companyId);
        }
        return company;
    }
}
