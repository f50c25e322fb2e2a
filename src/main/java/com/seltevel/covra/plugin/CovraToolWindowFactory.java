/*
 * Builds the CovRA tool window: one CovraPanel as its only content, New Session and Export Report
 * buttons in the title bar, gear-menu entries for log help, the data folder and About, and a
 * deferred widening. The static panel lookup finds that panel again from a project by window ID
 * and content index 0. The actions call it on each update and click instead of holding a
 * reference, so their buttons turn on only while a panel with a session exists.
 */
package com.seltevel.covra.plugin;

import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.RevealFileAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.seltevel.covra.utils.Constants;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** Contributes the CovRA tool window holding the CovRA panel. */
public class CovraToolWindowFactory implements ToolWindowFactory, DumbAware {

    /**
     * Both panel() and OpenCovraAction look the window up through ToolWindowManager by this exact
     * string.
     */
    public static final String ID = "CovRA";

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow tw) {
        CovraPanel panel = new CovraPanel(project);
        Content content = ContentFactory.getInstance().createContent(panel, "", false);
        // Ties the panel's disposal to the content, so removing the content also disposes the
        // panel.
        content.setDisposer(panel);
        // panel() reads content index 0, so this panel has to stay the first content added.
        tw.getContentManager().addContent(content);
        // New Session + Export live in the window's title bar
        tw.setTitleActions(List.of(new NewSessionAction(), new ExportReportAction()));
        tw.setAdditionalGearActions(new DefaultActionGroup(
                DumbAwareAction.create("Capturing Coverage Logs", e -> {
                    CovraPanel p = panel(e.getProject());
                    // Help still opens with no panel or no session; the config argument is then
                    // null.
                    CovraSession.showLogHelp(p, p != null && p.session() != null ? p.session().config() : null);
                }),
                DumbAwareAction.create("Open CovRA Data Folder", e -> {
                    java.io.File home = new java.io.File(Constants.HOME_FOLDER);
                    // Creates the folder so there is a directory to reveal; its boolean result is
                    // ignored.
                    home.mkdirs();
                    RevealFileAction.openDirectory(home);
                }),
                DumbAwareAction.create("About CovRA", e -> CovraSession.showAbout(panel(e.getProject())))));
        if (tw instanceof ToolWindowEx twx) {
            // Widen the window to about 60% of the IDE window's width when it is narrower
            javax.swing.SwingUtilities.invokeLater(() -> {
                // Runs after pending layout, when the component sits in its frame and has a real
                // width.
                java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(tw.getComponent());
                // For example, a 2000 px IDE window gives a target of 1200; with no ancestor the
                // target is 0 and nothing is stretched.
                int target = w == null ? 0 : (int) (w.getWidth() * 0.6);
                int current = tw.getComponent().getWidth();
                // Skips a window that has not been laid out yet (width 0) and never shrinks one
                // already wider than the target; a 500 px window grows by 700.
                if (current > 0 && target > current) {
                    twx.stretchWidth(target - current);
                }
            });
        }
    }

    /** The panel of this project's CovRA tool window, or null when there is none. */
    static CovraPanel panel(Project project) {
        if (project == null) {
            return null;
        }
        ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow(ID);
        // Before createToolWindowContent has run, the window exists but has no content.
        if (tw == null || tw.getContentManager().getContentCount() == 0) {
            return null;
        }
        JComponent c = tw.getContentManager().getContent(0).getComponent();
        // Any other component at index 0 yields null instead of a cast failure.
        return c instanceof CovraPanel cp ? cp : null;
    }

    /** "New Session" title button — asks the panel for a new session. */
    static final class NewSessionAction extends AnAction implements DumbAware {
        NewSessionAction() {
            super("New Session", "End the current CovRA session and configure a new one", AllIcons.General.Add);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            CovraPanel p = CovraToolWindowFactory.panel(e.getProject());
            if (p != null) {
                p.requestNewSession();
            }
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // update() calls panel(), which reads Swing content, so it runs on the event thread.
            return ActionUpdateThread.EDT;
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            CovraPanel p = CovraToolWindowFactory.panel(e.getProject());
            // Enabled only while the panel holds a session.
            e.getPresentation().setEnabled(p != null && p.session() != null);
        }
    }

    /** "Export Report" title button — exports the live session's coverage report. */
    static final class ExportReportAction extends AnAction implements DumbAware {
        ExportReportAction() {
            super("Export Report", "Export a coverage report (HTML or JSON)", AllIcons.ToolbarDecorator.Export);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            CovraPanel p = CovraToolWindowFactory.panel(e.getProject());
            if (p != null && p.session() != null) {
                p.session().exportReport();
            }
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            CovraPanel p = CovraToolWindowFactory.panel(e.getProject());
            // Also requires the session to be live, unlike New Session.
            e.getPresentation().setEnabled(p != null && p.session() != null && p.session().isLive());
        }
    }
}
