// Stand-in for the maker's SIT caller of other applications' services: the called services answer from the store.
package kd.sit.sitbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SITMServiceUtils {
    /** HR platform services; here the HR configuration's prompts of a form control (store rows of hrcs_prompt). */
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        if ("hrcs".equals(app) && "IHRCSService".equals(service) && "queryPromptIdAndContent".equals(method)) {
            Map<Long, String> prompts = new LinkedHashMap<>();
            for (DynamicObject prompt : Store.rows("hrcs_prompt")) {
                if (String.valueOf(args[0]).equals(prompt.getString("entity")) && String.valueOf(args[1]).equals(prompt.getString("control"))) {
                    prompts.put(prompt.getLong("id"), prompt.getString("content"));
                }
            }
            return prompts;
        }
        throw new UnsupportedOperationException(app + "." + service + "." + method);
    }

    /** SIT services: the stand-in service class kd.sit.<app>.mservice.<service> in stubs/ is created and the method called. */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> type = Class.forName("kd.sit." + appId + ".mservice." + serviceName);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
