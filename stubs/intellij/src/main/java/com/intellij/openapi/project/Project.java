/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;

/** An open project: its name, and the parent of what is disposed when it closes. */
public class Project implements Disposable {

    private final String name;

    /**
     * Project is an interface in IntelliJ; this stub is a class built from a name.
     */
    public Project(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void dispose() {
        // Holds nothing itself; Disposer disposes its children first.
    }
}
