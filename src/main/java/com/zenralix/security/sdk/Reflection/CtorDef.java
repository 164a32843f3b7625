/*
 * Holds the target class's public no-argument constructor and creates instances through it.
 * Constructor errors are swallowed, so newInstance returns null on failure.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class CtorDef<T> {

    private Constructor ctor;

    public CtorDef(Class<?> targetClass, Field field) throws Exception {
        // getConstructor finds only a public constructor. If there is none, it throws and
        // ClassDef.init keeps the old field value.
        this.ctor = targetClass.getConstructor();
        this.ctor.setAccessible(true);
    }

    public T newInstance() {
        Object result = null;
        try {
            result = this.ctor.newInstance();
        } catch (Exception e) {
        }
        return (T) result;
    }

}
