/*
 * Loads classes and resources by name without depending on a single class loader. Internal classes
 * use the loader of this class, while external classes first try the current thread's context
 * loader and fall back to it. Where this class's loader is null, the system class loader is used
 * instead.
 */
package com.qualabex.xquery.util;

import java.io.InputStream;

/**
 * Utility class to easy class loading problem bypassing the classloader issues.
 */
public class ClassLoader {
    public static Class loadInternalClass(String className)
        throws ClassNotFoundException {
        return forName(className, false);
    }

    public static Class loadExternalClass(String className)
        throws ClassNotFoundException {
        return forName(className, true);
    }

    /**
     * Classes are always initialized on load. Any exception from the context loader is swallowed
     * and the fallback is tried; a ClassNotFoundException from the fallback reaches the caller.
     */
    private static Class forName(String className, boolean tryContextClassloader) throws ClassNotFoundException {

        if (tryContextClassloader) {
            try {
                return Class.forName(className, true,
                                     Thread.currentThread()
                                         .getContextClassLoader());
            } catch (Exception e) {
                // Swallowed, proceed to next loading attempt
            }
        }
        return Class.forName(className, true,
                             getClassLoader(ClassLoader.class));
    }

    public static InputStream getResourceAsStream(String name) {
        return getResourceAsStream(ClassLoader.class, name);
    }

    public static InputStream getResourceAsStream(Class refClass,
                                                  String resourceName) {
        // The standard getResourceAsStream returns null when the resource is not found.
        return getClassLoader(refClass).getResourceAsStream(resourceName);
    }

    private static java.lang.ClassLoader getClassLoader(Class refClass) {
        java.lang.ClassLoader cl = refClass.getClassLoader();
        return (cl == null)
            ? java.lang.ClassLoader.getSystemClassLoader() : cl;
    }

    /**
     * Only static methods are offered, so instances are prevented.
     */
    private ClassLoader() { }
}
