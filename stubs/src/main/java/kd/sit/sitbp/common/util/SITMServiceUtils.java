// Small working replacement of the SIT library's call of another application's service by name: the stand-in service
// class kd.sit.<app>.mservice.<service> in stubs/ is created and the method called with the arguments.
package kd.sit.sitbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SITMServiceUtils {
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> type = Class.forName("kd.sit." + appId + ".mservice." + serviceName);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
