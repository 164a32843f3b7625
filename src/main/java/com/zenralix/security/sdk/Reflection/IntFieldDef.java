/*
 * Wraps one int field of a target class, found by the mirror field's name, for instance reads and
 * writes. Every reflection error is swallowed.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Field;

public class IntFieldDef {

    private Field field;

    public IntFieldDef(Class<?> targetClass, Field field) throws Exception {
        this.field = targetClass.getDeclaredField(field.getName());
        this.field.setAccessible(true);
    }

    public int get(Object thiz) {
        // Stays 0 if the read throws, so a failure cannot be told apart from a stored 0.
        int result = 0;
        try {
            result = this.field.getInt(thiz);
        } catch (Exception e) {
        }
        return result;
    }

    public void set(Object thiz, int value) {
        try {
            this.field.setInt(thiz, value);
        } catch (Exception e) {
        }
    }

}
