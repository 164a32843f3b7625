/*
 * Binds a mirror class to a target class. Each static field of the mirror whose declared type is
 * one of the wrapper classes gets a new wrapper built from the target, and that wrapper is stored
 * back into the field. CtorDef fields are set last. Call init once before using the mirror's
 * fields, since until then they hold their earlier values.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClassDef {
    /**
     * Maps each wrapper class to its (Class, Field) constructor. The lookup is by exact field
     * type, so a subclass of a wrapper is never matched here.
     */
    private static HashMap<Class<?>, Constructor> clsMap;

    static {
        clsMap = new HashMap<Class<?>, Constructor>();
        try {
            clsMap.put(FieldDef.class,
                    FieldDef.class.getConstructor(new Class[] { Class.class,
                            Field.class }));
            clsMap.put(MethodDef.class,
                    MethodDef.class.getConstructor(new Class[] { Class.class,
                            Field.class }));
            clsMap.put(IntFieldDef.class,
                    IntFieldDef.class.getConstructor(new Class[] { Class.class,
                            Field.class }));
            clsMap.put(BooleanFieldDef.class,
                    BooleanFieldDef.class.getConstructor(new Class[] {
                            Class.class, Field.class }));
            clsMap.put(StaticFieldDef.class,
                    StaticFieldDef.class.getConstructor(new Class[] {
                            Class.class, Field.class }));
            clsMap.put(StaticIntFieldDef.class,
                    StaticIntFieldDef.class.getConstructor(new Class[] {
                            Class.class, Field.class }));
            clsMap.put(StaticMethodDef.class,
                    StaticMethodDef.class.getConstructor(new Class[] {
                            Class.class, Field.class }));
        } catch (Exception e) {
            // If any lookup fails, the map keeps the entries added before it, and later wrapper
            // types are then never bound.
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the name cannot be loaded and when binding fails.
     */
    public static Class<?> init(Class<?> thiz, String clsName) {
        Class<?> result;
        try {
            result = init(thiz, Class.forName(clsName));
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Binds onto targetCls, for example a static IntFieldDef named mCount becomes a wrapper over
     * targetCls's declared field mCount. Returns targetCls on success and null after a failed
     * wrapper build.
     */
    public static Class<?> init(Class<?> thiz, Class<?> targetCls) {
        HashMap<Field, Object> revertMap = new HashMap<Field, Object>();
        Field ctorField = null;
        Object origCtor;
        try {
            for (Field field : thiz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Constructor ctor = clsMap.get(field.getType());
                if (ctor != null) {
                    // The old value is saved before replacement, so a later failure can put every
                    // touched field back.
                    revertMap.put(field, field.get(null));
                    Object def = ctor.newInstance(new Object[] {
                            targetCls, field });
                    field.set(null, def);
                } else if (field.getType() == CtorDef.class) {
                    ctorField = field;
                }
            }
            if (ctorField == null) {
                return targetCls;
            }
            // Saving the old constructor wrapper lets the second try restore it if building the
            // CtorDef throws.
            origCtor = ctorField.get(null);
        } catch (Exception e) {
            // restore every field that was already replaced
            Iterator<Map.Entry<Field, Object>> iterator = revertMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Field, Object> entry = iterator.next();
                try {
                    entry.getKey().set(null, entry.getValue());
                } catch (Exception e1) {
                }
            }
            // Any failure in the loop undoes the whole batch, so the mirror is never left half
            // bound.
            return null;
        }
        try {
            // A failure here restores only this field. The other wrappers stay bound and targetCls
            // is still returned.
            ctorField.set(null, new CtorDef(targetCls, ctorField));
        } catch (Exception e) {
            try {
                ctorField.set(null, origCtor);
            } catch (Exception e1) {
            }
        }
        return targetCls;
    }
}
