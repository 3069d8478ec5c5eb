// Stand-in for the maker's data object helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {

    public static List<Long> array2ListId(DynamicObject[] objs, String idKey) {
        List<Long> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            ids.add(obj.getLong(idKey));
        }
        return ids;
    }
}
