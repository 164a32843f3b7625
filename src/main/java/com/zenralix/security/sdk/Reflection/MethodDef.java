/*
 * Resolves one declared instance method of a target class, found by the mirror field's name, and
 * calls it either swallowing errors or rethrowing them.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MethodDef<T> {
    private Method method;

    public MethodDef(Class<?> targetClass, Field annotatedField)
            throws Exception {
        // Without MethodInfo, the first declared method with a matching name is taken, and the
        // order among overloads is not specified. If no method matches, method stays null.
        if (!annotatedField.isAnnotationPresent(MethodInfo.class)) {
            for (Method m : targetClass.getDeclaredMethods()) {
                if (m.getName().equals(annotatedField.getName())) {
                    this.method = m;
                    this.method.setAccessible(true);
                    break;
                }
            }
        } else {
            MethodInfo info = annotatedField.getAnnotation(MethodInfo.class);
            // With MethodInfo, the exact parameter types are required. A missing method throws
            // here, which makes ClassDef.init revert.
            this.method = targetClass.getDeclaredMethod(
                    annotatedField.getName(), info.value());
            this.method.setAccessible(true);
        }
    }

    /**
     * Any failure, including a null method, yields null.
     */
    public T invoke(Object thiz, Object... argv) {
        Object result = null;
        try {
            result = this.method.invoke(thiz, argv);
        } catch (Exception e) {
        }
        return (T) result;
    }

    /**
     * Errors from the invoked method arrive wrapped in InvocationTargetException.
     */
    public T invokeWithException(Object thiz, Object... argv) throws Exception {
        return (T) this.method.invoke(thiz, argv);
    }

}
