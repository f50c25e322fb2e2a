package com.seltevel.covra.plugin;

import static com.intellij.openapi.ui.TestAnswers.*;
import static com.seltevel.covra.plugin.CovraUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ide.StandInIde;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowManager;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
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
        List<AnAction> tools = StandInIde.toolsActions();
        assertTrue(tools.get(0) instanceof OpenCovraAction);
        assertEquals("CovRA", tools.get(0).getTemplatePresentation().getText());
        Project project = StandInIde.openProject("Tools");
        try {
            assertNull(edt(() -> CovraToolWindowFactory.panel(project)));
            edt(() -> { StandInIde.perform(tools.get(0), project); return null; });
            assertNotNull(edt(() -> button(CovraToolWindowFactory.panel(project), "Start session")));
            assertEquals(List.of("New Session", "Export Report", "Capturing Coverage Logs", "Open CovRA Data Folder",
                    "About CovRA"), actions(project).map(a -> a.getTemplatePresentation().getText()).toList());
        } finally {
            edt(() -> { Disposer.dispose(project); return null; });
        }
    }

    @Test
    void newSessionAsksBeforeEndingALiveSession() throws Exception {
        CovraPanel panel = open("NewSession");
        SessionConfig c = config("new-session.log");
        Project project = start(panel, c).project();
        queue(false);
        perform(project, "New Session");
        assertTrue(edt(() -> panel.session().isLive()));
        queue(true);
        edt(() -> { button(panel, "New session").doClick(); return null; });
        assertNull(panel.session());
        assertTrue(edt(() -> text(panel)).contains(c.logPath));
        perform(project, "New Session");
        assertEquals(2, MESSAGES.stream().filter(m -> m.startsWith("Start a new session: ")).count());
        assertTrue(NOTIFICATIONS.isEmpty());
    }

    @Test
    void startingInAnotherProjectEndsTheFirstSession() throws Exception {
        CovraPanel a = open("ProjectA");
        CovraPanel b = open("ProjectB");
        SessionConfig first = config("project-a.log");
        SessionConfig second = config("project-b.log");
        start(a, first);
        queue(false);
        edt(() -> { b.showSetup(second); button(b, "Start session").doClick(); return null; });
        assertNull(b.session());
        assertTrue(MESSAGES.get(0).startsWith("CovRA session running: A CovRA session is running in project \"ProjectA\""));
        queue(true);
        start(b, second);
        assertNull(a.session());
        assertTrue(edt(() -> text(a)).contains(first.logPath));
        assertSame(b.session(), ActiveSession.get());
        assertEquals("CovRA session ended", NOTIFICATIONS.get(0).getTitle());
    }

    @Test
    void gearMenuActions() throws Exception {
        CovraPanel panel = open("Gear");
        SessionConfig c = config("gear.log");
        Project project = start(panel, c).project();
        queue("ok", "ok", "ok");
        perform(project, "Capturing Coverage Logs");
        edt(() -> { panel.endSession(false); return null; });
        perform(project, "Capturing Coverage Logs");
        perform(project, "About CovRA");
        assertTrue(MESSAGES.get(0).contains("adb logcat -s ANDROLOG > \"" + c.logPath + "\""));
        assertTrue(MESSAGES.get(1).startsWith("CovRA: ") && MESSAGES.get(1).contains("> \"logs.txt\""));
        assertEquals("About CovRA", MESSAGES.get(2));

        // The data folder is created when missing; the folder the run shares is set aside meanwhile.
        Path home = Path.of(Constants.HOME_FOLDER);
        Path aside = home.resolveSibling(".covra-aside");
        Files.move(home, aside);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            perform(project, "Open CovRA Data Folder");
            assertTrue(Files.isDirectory(home));
            assertTrue(printed.toString().contains("Reveal: " + new File(Constants.HOME_FOLDER).getAbsolutePath()));
        } finally {
            System.setOut(out);
            try (Stream<Path> made = Files.walk(home)) {
                made.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            Files.move(aside, home);
        }
    }

    /** The title actions, then the gear actions, of the project's CovRA tool window. */
    private static Stream<AnAction> actions(Project project) {
        var window = (ToolWindowManager.Window) ToolWindowManager.getInstance(project).getToolWindow("CovRA");
        return Stream.concat(window.getTitleActions().stream(), window.getGearActions().getChildActions().stream());
    }

    /** Performs the tool window's action as the IDE does: update, then run when enabled. */
    private static void perform(Project project, String text) throws Exception {
        edt(() -> {
            StandInIde.perform(actions(project).filter(a -> text.equals(a.getTemplatePresentation().getText()))
                    .findFirst().orElseThrow(), project);
            return null;
        });
    }
}
