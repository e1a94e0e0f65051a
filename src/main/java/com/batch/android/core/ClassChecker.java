package com.batch.android.core;

/**
 * Tells whether an optional library class is present at runtime.
 */
public final class ClassChecker {

    private ClassChecker() {}

    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
