// Stand-in for the maker's business type and line type helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business types are bd_biztype records with the entries billtypeentry (billform: entity id, billtype, isdefault)
 * and linetypeentry (linetype, isdefault); a line type (bd_linetype) names the material service attribute of its
 * materials (serviceattribute).
 */
public class BizTypeHelper {

    /** The business types the bill type of the entity allows. */
    public static List<Long> getAllBizTypes(String entityId, Long billTypeId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : bizTypesOf(entityId, billTypeId)) {
            if (!ids.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The default business type of the bill type of the form (else its first one); null for none. */
    public static Long getDefaultBizType(String formId, Long billTypeId) {
        List<DynamicObject> rows = bizTypesOf(formId, billTypeId);
        for (DynamicObject row : rows) {
            if (row.getBoolean("isdefault")) {
                return row.getLong("id");
            }
        }
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    /** The filter of the line types the business type allows. */
    public static List<QFilter> getAllLineTypes(long bizTypeId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : lineTypesOf(bizTypeId)) {
            ids.add(row.getLong("linetype"));
        }
        return Collections.singletonList(new QFilter("id", "in", ids));
    }

    /** The default line type of the business type; null for none. */
    public static Long getDefaultLineType(Long bizTypeId) {
        for (DynamicObject row : lineTypesOf(bizTypeId == null ? 0L : bizTypeId)) {
            if (row.getBoolean("isdefault")) {
                return row.getLong("linetype");
            }
        }
        return null;
    }

    /**
     * The material filters of the line type: its service attribute, the value of the first filter; none where the
     * line type has none.
     */
    public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean flag) {
        DynamicObject lineType = QueryServiceHelper.queryOne("bd_linetype", "serviceattribute",
                new QFilter("id", "=", lineTypeId).toArray());
        List<QFilter> filters = new ArrayList<>();
        if (lineType != null && lineType.getLong("serviceattribute") != 0L) {
            filters.add(new QFilter("serviceattribute", "=", lineType.getLong("serviceattribute")));
        }
        return filters;
    }

    private static List<DynamicObject> bizTypesOf(String entityId, Long billTypeId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype",
                "id,billtypeentry.billform billform,billtypeentry.billtype billtype,billtypeentry.isdefault isdefault",
                null, "id")) {
            if (entityId.equals(row.getString("billform"))
                    && row.getLong("billtype") == (billTypeId == null ? 0L : billTypeId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<DynamicObject> lineTypesOf(long bizTypeId) {
        return QueryServiceHelper.query("bd_biztype",
                "linetypeentry.linetype linetype,linetypeentry.isdefault isdefault",
                new QFilter("id", "=", bizTypeId).and("linetypeentry.linetype", "is not null", null).toArray(), null);
    }
}
