/*
 * Looks up methods by name with getMethod and invokes them; lookup and invocation failures are
 * logged and turned into null, so callers need no reflection exception handling.
 */
package com.ralnevio.common.references;

import com.ralnevio.common.utils.RegulaLog;

import java.lang.reflect.Method;

/**
 * Calls into optional parts of the SDK (such as the native core) by reflection.
 */
public class ReferenceManager {

    /**
     * The public method of that name and parameters, of the class given or of the object's class;
     * null when there is none.
     */
    public static Method getExecutionCallbackMethod(Object target, String name, Class<?>... parameterTypes) {
        // Passing a Class searches that class, which suits static methods; any other object uses
        // its runtime class. Only public methods, inherited ones included, are found.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            RegulaLog.e(e);
            return null;
        }
    }

    /**
     * What the method returns, or null when it is missing or fails.
     */
    public static Object executeCallback(Object target, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        // A null result can mean the method returned null or failed. Wrong argument types raise
        // IllegalArgumentException, which this catch does not cover.
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            RegulaLog.e(e);
            return null;
        }
    }
}
