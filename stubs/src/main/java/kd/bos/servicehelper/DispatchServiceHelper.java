// Stand-in of the Kingdee platform (kd.bos): calls a business service of a cloud and app; the class comes from the registry
// (kind "service", key "<cloud>.<app>.<service>"), the method is found by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.host.Registry;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        List<Object> services = Registry.instances("service", key);
        if (services.isEmpty()) {
            throw new KDBizException("service not found: " + key);
        }
        Object service = services.get(0);
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("service method not found: " + key + "." + methodName);
    }
}
