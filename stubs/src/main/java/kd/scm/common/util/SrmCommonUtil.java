// Stand-in for the maker's common SRM helpers.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SrmCommonUtil {

    /** The object's primary key; null for no object. */
    public static Object getPkValue(DynamicObject obj) {
        return obj == null ? null : obj.getPkValue();
    }
}
