/*
 * Finds a method by name anywhere in a class hierarchy and calls it reflectively, turning
 * reflection failures into unchecked exceptions. findMethod returns null on a miss and invoke
 * rejects null, so callers must check the result between the two calls.
 */
package com.samsung.android.knox.enrollment.Utils;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods that are not part of the public SDK, such as BluetoothDevice.removeBond.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Returns the first method with this name declared by the class or one of its superclasses,
     * made accessible, or null if there is none.
     */
    public static Method findMethod(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Matches on the name only. With overloads, whichever method getDeclaredMethods
                // lists first wins, and the JDK does not specify that order.
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        Log.d("KDA:ReflectionUtils", "Method not found: " + name);
        return null;
    }

    /**
     * Returns what the method returned (boxed for primitives). A null args means no arguments.
     * Failures are rethrown unchecked; an exception thrown by the method itself is passed on as
     * it is when it is unchecked.
     */
    public static Object invoke(Object target, Object[] args, Method method) {
        if (method == null) {
            throw new IllegalArgumentException("No method to invoke");
        }
        try {
            return method.invoke(target, args != null ? args : new Object[0]);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Errors and RuntimeExceptions from the target pass through unwrapped so callers can
            // catch them directly; only a checked cause gets wrapped in IllegalStateException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            // findMethod already calls setAccessible(true), so this mainly concerns a Method
            // obtained some other way.
            throw new IllegalStateException(e);
        }
    }
}
