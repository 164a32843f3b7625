/*
 * Wraps one boolean field of a target class, found by the name of a mirror field, and reads or
 * writes it on an instance while swallowing every reflection error.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Field;

public class BooleanFieldDef {

    private Field field;

    public BooleanFieldDef(Class<?> targetClass, Field field) throws Exception {
        this.field = targetClass.getDeclaredField(field.getName());
        this.field.setAccessible(true);
    }

    public boolean get(Object thiz) {
        // Stays false if the read throws, so a failed read looks the same as a stored false.
        boolean result = false;
        try {
            result = this.field.getBoolean(thiz);
        } catch (Exception e) {
        }
        return result;
    }

    public void set(Object thiz, boolean value) {
        try {
            this.field.setBoolean(thiz, value);
        } catch (Exception e) {
        }
    }

}
