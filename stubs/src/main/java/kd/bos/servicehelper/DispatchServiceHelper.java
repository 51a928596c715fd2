/*
 * Stand-in for the host platform (kd.bos): calls a service of another application, the class
 * kd.<cloud>.<app>.service.<service> under stubs/, by method name.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

/**
 * Uses a fresh local instance and the first public method matching name and argument count,
 * ignoring parameter types.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName(String.join(".", "kd", cloud, app, "service", service));
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new KDBizException("no service method " + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + app + "." + service + ": " + e);
        }
    }
}
