// Stand-in for the maker's calls to the external ERP: the call is kept in the store for a run to read.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class ApiUtil {

    public static Object souBillDeleteEAS(Map<String, Object> param) {
        return DispatchServiceHelper.invokeBizService("scm", "eas", "EasApiService", "souBillDelete", param);
    }
}
