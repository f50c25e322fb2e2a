/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.application;

/** Gives the one {@link Application}. */
public final class ApplicationManager {

    private static final Application APPLICATION = new Application();

    private ApplicationManager() {
    }

    public static Application getApplication() {
        return APPLICATION;
    }
}
