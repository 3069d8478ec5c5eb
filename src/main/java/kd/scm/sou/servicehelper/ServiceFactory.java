/*
 * Maps each service interface of the module to its implementation class and builds a new instance
 * on every getService call through the class's no-argument constructor. The result is typed
 * Object, so the caller casts it to the interface it asked for.
 */
package kd.scm.sou.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.scm.sou.service.ISouCompareContactQtyUpgradeService;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.service.SouCompareContactQtyUpgradeServiceImp;
import kd.scm.sou.service.SouInquiryRelationServiceImp;
import kd.scm.sou.service.SouToCompareValidateServiceImp;

/**
 * 寻源服务工厂：按接口取得本模块的服务实现
 */
public class ServiceFactory {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Class<?>, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ISouCompareContactQtyUpgradeService.class, SouCompareContactQtyUpgradeServiceImp.class);
        SERVICES.put(ISouInquiryRelationService.class, SouInquiryRelationServiceImp.class);
        SERVICES.put(ISouToCompareValidateService.class, SouToCompareValidateServiceImp.class);
    }

    public static Object getService(Class<?> serviceInterface) {
        Class<?> implClass = SERVICES.get(serviceInterface);
        // An unmapped interface fails at once instead of returning null.
        if (implClass == null) {
            throw new IllegalArgumentException("no service for " + serviceInterface.getName());
        }
        try {
            // Nothing is cached, so each call yields a separate object. Reflection failures are
            // rethrown as IllegalStateException.
            return implClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
