// Stand-in for the host platform's remote service dispatch: calls the stand-in registered for a
// cloud/app/service, by method name and argument count. The remote services' stand-ins
// (kd.bos.host.remote) are registered here.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.remote.AllocCalculateService;
import kd.bos.host.remote.AssRunnerService;
import kd.bos.host.remote.RunCPSService;
import kd.bos.host.remote.SchedulingApiService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        register("mmc", "mrp", "IRunCPSService", new RunCPSService());
        register("mmc", "mrp", "IAssRunnerService", new AssRunnerService());
        register("mpscmm", "msplan", "IAllocCalculateService", new AllocCalculateService());
        register("mmc", "pfcs", "SchedulingApiService", new SchedulingApiService());
    }

    private static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) throws Exception {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
