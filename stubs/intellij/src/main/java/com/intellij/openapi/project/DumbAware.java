/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.project;

/** Marks what may run while the IDE indexes; the stand-in never indexes. */
public interface DumbAware {
}
