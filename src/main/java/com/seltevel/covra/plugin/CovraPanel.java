/*
 * Hosts a project's view, swapping between the session setup form and a running session's view
 * through showContent. When the form submits, startSession checks ActiveSession so only one
 * session runs across projects: after confirmation it ends the other project's session through
 * that project's panel, then disposes any local session and registers the new one. endSession
 * disposes the session and brings the form back, prefilled with the old config.
 */
package com.seltevel.covra.plugin;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.seltevel.covra.plugin.ui.AppTheme;
import com.seltevel.covra.plugin.ui.DialogHelper;
import com.seltevel.covra.plugin.ui.SessionSetupPanel;
import com.seltevel.covra.session.SessionConfig;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Swaps between the session configuration form and the running session view for the current
 * project. Starting a session here ends one that is running in another project.
 */
public class CovraPanel extends JPanel implements Disposable {

    private final Project project;
    /**
     * Null whenever the setup form is shown.
     */
    private CovraSession session;

    CovraPanel(Project project) {
        super(new BorderLayout());
        this.project = project;
        showSetup(null);
    }

    /**
     * super is not called, so only this fill paints the panel's own background; child components
     * are still painted afterwards.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Fill the whole panel with the theme background.
        g.setColor(AppTheme.background());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public CovraSession session() {
        return session;
    }

    void showContent(JComponent content) {
        // Swing needs revalidate and repaint after children change, or the old content can stay on
        // screen.
        removeAll();
        add(content, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    void showSetup(SessionConfig prefill) {
        // Cleared first so session() reports nothing while the form is shown; the form calls
        // startSession on submit.
        session = null;
        showContent(new SessionSetupPanel(prefill, this::startSession));
    }

    private void startSession(SessionConfig config) {
        CovraSession running = ActiveSession.get();
        // Sessions are compared by project identity; a running session in this same project needs
        // no prompt.
        if (running != null && running.project() != project) {
            if (!DialogHelper.confirm(this, "CovRA session running",
                    "A CovRA session is running in project \"" + running.project().getName()
                            + "\". End it and start this one?", "End and start")) {
                return;
            }
            // The other project's panel may be absent, in which case its session is not ended
            // here.
            CovraPanel other = CovraToolWindowFactory.panel(running.project());
            if (other != null) {
                other.endSession(true);
            }
        }
        if (session != null) {
            // A session already held by this panel is disposed before it is replaced.
            Disposer.dispose(session);
        }
        session = new CovraSession(project, this, config);
        // Becomes the active session, replacing whichever one was registered.
        ActiveSession.set(session);
        session.start();
    }

    /**
     * Offers to end the current session and return to the configuration form. A live session is
     * confirmed first.
     */
    public void requestNewSession() {
        // Only a live session asks for confirmation; otherwise the form returns at once.
        if (session != null && session.isLive() && !DialogHelper.confirm(this, "Start a new session",
                "End the current session and configure a new one? Coverage is kept in the log file, "
                        + "so you can resume this session later.", "New session")) {
            return;
        }
        endSession(false);
    }

    void endSession(boolean byOtherProject) {
        if (session == null) {
            showSetup(null);
            return;
        }
        // The config is read before disposal so the form can be prefilled with it.
        SessionConfig config = session.config();
        Disposer.dispose(session);
        showSetup(config);
        if (byOtherProject) {
            // Explains the reset to the user when another project's start ended this session.
            DialogHelper.notify(project, "CovRA session ended", "A session was started in another project.",
                    NotificationType.INFORMATION);
        }
    }

    @Override
    public void dispose() {
        // Drops only the reference; the session is not disposed here.
        session = null;
    }
}
