/*
 * Checks how the CovRA tool window is reached and controlled through the IDE. It covers the Tools
 * menu action, New Session as a title action and a button, the single session allowed across two
 * projects, and the gear menu entries. Actions are looked up by their template text among the
 * window's title and gear actions and run on the event thread through StandInIde.perform.
 * Confirmations are answered from the TestAnswers queue in the order they are asked.
 */
package com.seltevel.covra.plugin;

import static com.intellij.openapi.ui.TestAnswers.*;
import static com.seltevel.covra.plugin.CovraUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ide.StandInIde;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ToolWindowJobsTest {

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void toolsActionOpensTheCovraToolWindow() throws Exception {
        AnAction action = StandInIde.toolsActions().get(0);
        assertTrue(action instanceof OpenCovraAction);
        assertEquals("CovRA", action.getTemplatePresentation().getText());
        CovraPanel panel = open("Tools");
        assertNotNull(edt(() -> button(panel, "Start session")));
    }

    @Test
    void newSessionAndOneActiveSessionAcrossProjects() throws Exception {
        CovraPanel a = open("ProjectA");
        CovraPanel b = open("ProjectB");
        SessionConfig c = config("project-a.log");
        Project project = start(a, c).project();
        // false declines the confirmation and the live session stays. true below accepts it: the
        // session ends and the setup form returns with c prefilled.
        queue(false);
        perform(project, "New Session");
        assertTrue(edt(() -> a.session().isLive()));
        queue(true);
        edt(() -> { button(a, "New session").doClick(); return null; });
        assertNull(a.session());
        assertTrue(edt(() -> text(a)).contains(c.logPath));
        // With no session running, New Session asks nothing, so only the two earlier prompts are
        // counted.
        perform(project, "New Session");
        assertEquals(2, MESSAGES.stream().filter(m -> m.startsWith("Start a new session: ")).count());
        assertTrue(NOTIFICATIONS.isEmpty());

        start(a, c);
        queue(false);
        // Starting in project B while A runs asks first. false refuses, so B gets no session and
        // the third message names ProjectA.
        edt(() -> { b.showSetup(c); button(b, "Start session").doClick(); return null; });
        assertNull(b.session());
        assertTrue(MESSAGES.get(2).startsWith("CovRA session running: A CovRA session is running in project \"ProjectA\""));
        queue(true);
        // Accepting starts B and ends A's session with a notification.
        start(b, c);
        assertNull(a.session());
        assertEquals("CovRA session ended", NOTIFICATIONS.get(0).getTitle());
    }

    @Test
    void gearMenuActions() throws Exception {
        CovraPanel panel = open("Gear");
        SessionConfig c = config("gear.log");
        Project project = start(panel, c).project();
        // One ok for each of the three message dialogs that follow.
        queue("ok", "ok", "ok");
        perform(project, "Capturing Coverage Logs");
        edt(() -> { panel.endSession(false); return null; });
        // Without a session, the shown command falls back to logs.txt instead of the session's log
        // path.
        perform(project, "Capturing Coverage Logs");
        perform(project, "About CovRA");
        assertTrue(MESSAGES.get(0).contains("adb logcat -s ANDROLOG > \"" + c.logPath + "\""));
        assertTrue(MESSAGES.get(1).startsWith("CovRA: ") && MESSAGES.get(1).contains("> \"logs.txt\""));
        assertEquals("About CovRA", MESSAGES.get(2));
        // The data-folder action's output is captured from System.out, and the original stream is
        // restored in finally even if perform throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            perform(project, "Open CovRA Data Folder");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Reveal: " + Constants.HOME_FOLDER));
    }

    /** Performs the title or gear action of the project's CovRA tool window as the IDE does. */
    private static void perform(Project project, String text) throws Exception {
        // Title actions are searched before the gear's children, and the first exact text match is
        // run. orElseThrow fails the call when none matches.
        edt(() -> {
            var window = (ToolWindowManager.Window) ToolWindowManager.getInstance(project).getToolWindow("CovRA");
            Stream<AnAction> actions = Stream.concat(window.getTitleActions().stream(),
                    window.getGearActions().getChildActions().stream());
            StandInIde.perform(actions.filter(a -> text.equals(a.getTemplatePresentation().getText())).findFirst()
                    .orElseThrow(), project);
            return null;
        });
    }
}
