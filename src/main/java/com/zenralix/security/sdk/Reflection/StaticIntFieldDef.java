/*
 * Wraps one static int field of a target class, found by the mirror field's name, for reads and
 * writes. Reflection errors are ignored.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Field;

public class StaticIntFieldDef {

    private Field field;

    public StaticIntFieldDef(Class<?> targetClass, Field field) throws Exception {
        this.field = targetClass.getDeclaredField(field.getName());
        this.field.setAccessible(true);
    }

    public int get() {
        // Stays 0 on a failed read, which looks the same as a stored 0.
        int result = 0;
        try {
            result = this.field.getInt(null);
        } catch (Exception e) {
        }
        return result;
    }

    public void set(int value) {
        try {
            this.field.setInt(null, value);
        } catch (Exception e) {
        }
    }

}
