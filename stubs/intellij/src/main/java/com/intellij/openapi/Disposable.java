/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi;

/** Something that releases its resources once, when {@link com.intellij.openapi.util.Disposer} disposes it. */
public interface Disposable {
    void dispose();
}
