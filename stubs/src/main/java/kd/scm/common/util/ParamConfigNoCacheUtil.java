// Stand-in for the maker's module parameters, read from the store each time.
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamConfigNoCacheUtil {

    /** True when pur_updateparamconfig holds the parameter with paramvalue Y. */
    public static Boolean getCacheBooleanParamConfig(String key) {
        return QueryServiceHelper.exists("pur_updateparamconfig",
                new QFilter("paramkey", "=", key).and("paramvalue", "=", "Y").toArray());
    }
}
