// Stand-in for the host platform's micro-service dispatch: the call is kept in the store; stand-in services answer.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Store;
import kd.scm.quo.service.QuoInquiryService;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Map<String, Object> call = new HashMap<>();
        call.put("service", cloud + "." + app + "." + service + "." + method);
        call.put("args", Arrays.asList(args));
        Store.get().dispatched.add(call);
        if ("quo.IQuoInquiryService.verifyQuote".equals(app + "." + service + "." + method)) {
            return QuoInquiryService.verifyQuote(args[0]);
        }
        // Other services return null here, unlike on the platform, which calls the service itself.
        return null;
    }
}
