// Stand-in for the maker's tracking of the bills made downstream of source bills.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOTPUtil {

    /**
     * Target entity -> ids of its bills whose link field (e.g. inquiryno) holds the bill number of one of the
     * source bills and that meet the filter (may be null).
     */
    public static Map<String, HashSet<Long>> getTrackDownBillByFilter(Object[] srcPks, String srcEntityId,
            Map<String, String> targetEntityToLinkField, QFilter filter) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject src : QueryServiceHelper.query(srcEntityId, "billno",
                new QFilter("id", "in", srcPks).toArray())) {
            billNos.add(src.getString("billno"));
        }
        Map<String, HashSet<Long>> result = new HashMap<>();
        targetEntityToLinkField.forEach((target, linkField) -> {
            HashSet<Long> ids = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(target, "id",
                    new QFilter[] { new QFilter(linkField, "in", billNos), filter })) {
                ids.add(row.getLong("id"));
            }
            result.put(target, ids);
        });
        return result;
    }
}
