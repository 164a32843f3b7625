/*
 * Runtime annotation on a mirror field that lists the exact parameter types, used to choose
 * between overloaded methods during lookup.
 */
package com.zenralix.security.sdk.Reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface MethodInfo {
    Class<?>[] value();
}
