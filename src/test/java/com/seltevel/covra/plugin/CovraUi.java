package com.seltevel.covra.plugin;

import static java.util.concurrent.Executors.callable;
import static org.junit.jupiter.api.Assertions.fail;

import com.intellij.ide.StandInIde;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TestAnswers;
import com.intellij.openapi.util.Disposer;
import com.seltevel.covra.TestApk;
import com.seltevel.covra.plugin.ui.LoadingPanel;
import com.seltevel.covra.session.SessionConfig;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the plug-in as the stand-in IDE does, with Swing work on the event thread. */
final class CovraUi {

    /**
     * Built on first use by dir(), which is synchronized so that tests running together build the
     * APK only once.
     */
    private static Path dir;
    private static final List<Project> projects = new ArrayList<>();

    /** A folder shared by the tests of this run, holding the instrumented APK. */
    static synchronized Path dir() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("covra-ui");
            TestApk.build(dir);
        }
        return dir;
    }

    /** A session on the test APK reading the named log file; JADX off. */
    static SessionConfig config(String logName) throws Exception {
        SessionConfig c = new SessionConfig();
        c.apkPath = dir().resolve("app.apk").toString();
        // The log file is named inside the shared folder, next to the APK.
        c.logPath = dir().resolve(logName).toString();
        c.platformsPath = new File(TestApk.PLATFORMS).getAbsolutePath();
        c.useJadx = false;
        return c;
    }

    /** Opens a project and its CovRA tool window through the Tools menu action. */
    static CovraPanel open(String name) throws Exception {
        Project project = StandInIde.openProject(name);
        projects.add(project);
        // callable wraps the Runnable so edt can run it; every Tools action is performed on the
        // new project.
        edt(callable(() -> StandInIde.toolsActions().forEach(a -> StandInIde.perform(a, project))));
        // The panel is looked up only after the actions have run, in a separate call on the event
        // thread.
        return edt(() -> CovraToolWindowFactory.panel(project));
    }

    /** Closes the projects opened, which ends their sessions. */
    static void closeAll() throws Exception {
        // Projects are disposed on the event thread before the list is cleared, so no later close
        // disposes them twice.
        edt(callable(() -> projects.forEach(Disposer::dispose)));
        projects.clear();
        TestAnswers.clear();
    }

    /** Fills the setup form and presses "Start session"; returns the loading screen. */
    static LoadingPanel press(CovraPanel panel, SessionConfig config) throws Exception {
        return edt(() -> {
            panel.showSetup(config);
            // doClick runs the button's action at once on the event thread, so the loading screen
            // can be found within the same call.
            button(panel, "Start session").doClick();
            return find(panel, LoadingPanel.class, l -> true);
        });
    }

    /** Starts through the form and waits for the live session. */
    static CovraSession start(CovraPanel panel, SessionConfig config) throws Exception {
        press(panel, config);
        // The condition reads panel state, so waitFor evaluates it on the event thread rather than
        // on the test thread.
        waitFor("the session to go live", () -> panel.session() != null && panel.session().isLive());
        return edt(panel::session);
    }

    static <T> T edt(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        // invokeAndWait blocks until the task has run; get then returns its value, or throws
        // ExecutionException when the work threw.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Polls the condition on the event thread for up to a minute. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // The deadline is checked only after a false result, so the condition is always tried at
        // least once. fail throws, which ends the loop; otherwise the condition is polled every
        // 100 ms.
        while (!edt(condition)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Every component of the type under root, in tree order. */
    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included, and children are visited depth first, which gives tree
        // order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) found.addAll(all(child, type));
        }
        return found;
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> match) {
        // Returns the first match in tree order, or throws AssertionError naming the type when
        // nothing matches.
        return all(root, type).stream().filter(match).findFirst()
                .orElseThrow(() -> new AssertionError("No matching " + type.getSimpleName()));
    }

    static AbstractButton button(Component root, String text) {
        // The button text must match exactly.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The texts of the labels, buttons and text components under root. */
    static String text(Component root) {
        StringBuilder sb = new StringBuilder();
        for (Component c : all(root, Component.class)) {
            // Other components, and any whose text is null, add nothing; each text found ends with
            // a newline.
            String t = c instanceof JLabel l ? l.getText() : c instanceof AbstractButton b ? b.getText()
                    : c instanceof JTextComponent tc ? tc.getText() : null;
            if (t != null) sb.append(t).append('\n');
        }
        return sb.toString();
    }
}
