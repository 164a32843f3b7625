/*
 * Resolves one static method of a target class, found by the mirror field's name, and calls it
 * with a null receiver. Errors are either swallowed or rethrown.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StaticMethodDef<T> {
    private Method method;

    public StaticMethodDef(Class<?> targetClass, Field annotatedField)
            throws Exception {
        // Without MethodInfo, the first same-named declared method wins, with no fixed order among
        // overloads. If none matches, method stays null and invoke returns null.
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
            // MethodInfo gives exact parameter types. A missing match throws
            // NoSuchMethodException, so ClassDef.init rolls back.
            this.method = targetClass.getDeclaredMethod(
                    annotatedField.getName(), info.value());
            this.method.setAccessible(true);
        }
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... argv) {
        Object result = null;
        try {
            result = this.method.invoke(null, argv);
        } catch (Exception e) {
        }
        return (T) result;
    }

    @SuppressWarnings("unchecked")
    public T invokeWithException(Object... argv) throws Exception {
        return (T) this.method.invoke(null, argv);
    }

}
