/*
 * Stand-in for AndroSpecter's com.jordansamhi.androspecter.files.LibrariesManager (the library is
 * not served by any registry CovRA can reach). Only the members CovRA calls.
 */
package com.jordansamhi.androspecter.files;

import java.util.List;

import soot.SootClass;

/** Tells third-party library classes from the app's own, by package prefix. */
public class LibrariesManager {

    /** Package prefixes of common Android, Kotlin and third-party libraries. */
    private static final List<String> PREFIXES = List.of(
            "androidx.", "android.support.", "com.google.", "kotlin.", "kotlinx.", "com.android.",
            "org.jetbrains.", "okhttp3.", "okio.", "retrofit2.", "io.reactivex.", "com.squareup.",
            "com.facebook.", "org.apache.", "dagger.", "javax.");

    private static LibrariesManager instance;

    private LibrariesManager() {
    }

    public static synchronized LibrariesManager v() {
        if (instance == null) {
            instance = new LibrariesManager();
        }
        return instance;
    }

    public boolean isLibrary(SootClass sc) {
        String name = sc.getName();
        for (String prefix : PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
