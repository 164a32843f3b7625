/*
 * Wraps one declared field of a target class, found by the mirror field's name, and gets or sets
 * its value on an instance, ignoring reflection errors.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Field;

public class FieldDef<T> {

    private Field field;

    public FieldDef(Class<?> targetClass, Field field) throws Exception {
        this.field = targetClass.getDeclaredField(field.getName());
        this.field.setAccessible(true);
    }

    public T get(Object thiz) {
        Object result = null;
        try {
            result = this.field.get(thiz);
        } catch (Exception e) {
        }
        // The cast is unchecked, so a wrong type shows up only where the caller uses the result.
        return (T) result;
    }

    public void set(Object thiz, T value) {
        try {
            this.field.set(thiz, value);
        } catch (Exception e) {
        }
    }

}
