/*
 * Shows and focuses the CovRA tool window for the event's project, found through the factory's ID.
 */
package com.seltevel.covra.plugin;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import org.jetbrains.annotations.NotNull;

/** Opens/focuses the CovRA tool window. */
public class OpenCovraAction extends DumbAwareAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (e.getProject() == null) {
            return;
        }
        ToolWindow tw = ToolWindowManager.getInstance(e.getProject()).getToolWindow(CovraToolWindowFactory.ID);
        // Does nothing when the project has no window with that ID.
        if (tw != null) {
            // Null means no callback is run after activation.
            tw.activate(null);
        }
    }
}
