/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Fills a tool window that plugin.xml declares, when it is first shown. */
public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
