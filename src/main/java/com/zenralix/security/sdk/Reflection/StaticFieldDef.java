/*
 * Wraps one static field of a target class, found by the mirror field's name. Reads and writes
 * pass null as the instance, and errors are swallowed.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Field;

public class StaticFieldDef<T> {

    private Field field;

    @SuppressWarnings(value = "unchecked")
    public StaticFieldDef(Class<?> targetClass, Field field) throws Exception {
        this.field = targetClass.getDeclaredField(field.getName());
        this.field.setAccessible(true);
    }

    @SuppressWarnings(value = "unchecked")
    public T get() {
        Object result = null;
        try {
            // Yields null if the read throws, the same as a stored null.
            result = this.field.get(null);
        } catch (Exception e) {
        }
        return (T) result;
    }

    public void set(T value) {
        try {
            this.field.set(null, value);
        } catch (Exception e) {
        }
    }

}
