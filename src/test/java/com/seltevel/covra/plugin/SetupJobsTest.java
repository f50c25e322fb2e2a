package com.seltevel.covra.plugin;

import static com.seltevel.covra.plugin.CovraUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seltevel.covra.plugin.ui.ToggleSwitch;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SetupJobsTest {

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void setupFormDefaultsThenRemembersTheLastSession() throws Exception {
        List<SessionConfig> others = new ArrayList<>(Settings.v().recentSessions);
        Settings.v().recentSessions.clear();
        try {
            CovraPanel first = open("Defaults");
            assertTrue(edt(() -> text(first)).contains("ANDROLOG\n"));
            assertTrue(edt(() -> find(first, JTextArea.class, t -> t.getText().startsWith("No previous")).isVisible()
                    && on(first, "Clear the device log first") && on(first, "Reuse previous analysis")));
            SessionConfig c = config("remembered.log");
            c.logIdentifier = "REMEMBERED";
            c.clearLogcat = false;
            start(first, c);
            CovraPanel second = open("Remembered");
            String remembered = edt(() -> text(second));
            assertTrue(remembered.contains(c.logPath) && remembered.contains("REMEMBERED\n"));
            assertFalse(edt(() -> on(second, "Clear the device log first")));
        } finally {
            Settings.v().recentSessions.addAll(others);
            Settings.v().save();
        }
    }

    @Test
    void startShowsTheFirstValidationMessage() throws Exception {
        CovraPanel panel = open("Validation");
        String missing = dir().resolve("missing").toString();
        expectError(panel, c -> c.apkPath = missing + ".apk", "Select the instrumented APK to analyze.");
        expectError(panel, c -> c.logPath = "", "Select the log file coverage is read from.");
        expectError(panel, c -> c.logPath = missing + "/a.log", "The folder of the log file does not exist.");
        expectError(panel, c -> c.logIdentifier = " ", "Enter the log identifier used during instrumentation.");
        expectError(panel, c -> c.platformsPath = missing, "Select a valid Android platforms folder.");
    }

    @Test
    void reusePreviousAnalysisSkipsTheSootStep() throws Exception {
        CovraPanel panel = open("Cache");
        SessionConfig fresh = config("fresh.log");
        fresh.useCache = false;
        String shown = startShowing(panel, fresh);
        assertTrue(shown.contains("Fresh analysis") && !shown.contains("Reusing"));
        edt(() -> { panel.endSession(false); return null; });
        shown = startShowing(panel, config("cached.log"));
        assertTrue(shown.contains("Cached analysis") && shown.contains("Skipped \u2014 Reusing the previous analysis"));
    }

    @Test
    void recentSessionsPrefillResumeAndRemove() throws Exception {
        CovraPanel panel = open("Recent");
        SessionConfig c = config("recent.log");
        // Analyzed afresh each time, so a second start running beside the first one shows.
        c.useCache = false;
        start(panel, c);
        edt(() -> { panel.endSession(false); panel.showSetup(config("other.log")); click(panel, c, 1, false); return null; });
        assertNull(panel.session());
        assertTrue(edt(() -> text(panel)).contains(c.logPath));
        resume(panel, c, () -> { click(panel, c, 1, false); click(panel, c, 2, false); });
        resume(panel, c, () -> { list(panel).setSelectedIndex(index(panel, c)); key(panel, KeyEvent.VK_ENTER); });
        resume(panel, c, () -> menu(panel, c, "Start this session"));
        edt(() -> { menu(panel, c, "Remove from recent sessions"); return null; });
        assertEquals(-1, (int) edt(() -> index(panel, c)));
        start(panel, c);
        edt(() -> { panel.endSession(false); list(panel).setSelectedIndex(index(panel, c)); key(panel, KeyEvent.VK_DELETE); return null; });
        assertEquals(-1, (int) edt(() -> index(panel, c)));
        assertTrue(Settings.v().recentSessions.stream().noneMatch(r -> r.logPath.equals(c.logPath)));
    }

    private static boolean on(Component root, String name) {
        return find(root, ToggleSwitch.class, s -> name.equals(s.getAccessibleContext().getAccessibleName())).isSelected();
    }

    private static void expectError(CovraPanel panel, Consumer<SessionConfig> change, String message) throws Exception {
        SessionConfig c = config("invalid.log");
        change.accept(c);
        edt(() -> {
            panel.showSetup(c);
            button(panel, "Start session").doClick();
            return null;
        });
        assertTrue(edt(() -> text(panel)).contains(message), message);
        assertNull(panel.session());
    }

    /** Starts through the form; the texts of the loading screen and of the live session. */
    private static String startShowing(CovraPanel panel, SessionConfig c) throws Exception {
        Component loading = edt(() -> {
            panel.showSetup(c);
            button(panel, "Start session").doClick();
            return panel.getComponent(0);
        });
        waitFor("the session to go live", () -> panel.session() != null && panel.session().isLive());
        return edt(() -> text(loading) + text(panel));
    }

    /** Runs the gesture on the recent list, expects a session of c, and ends it. */
    private static void resume(CovraPanel panel, SessionConfig c, Runnable gesture) throws Exception {
        edt(() -> { gesture.run(); return null; });
        waitFor("the resumed session", () -> panel.session() != null && panel.session().isLive());
        assertEquals(c.logPath, edt(() -> panel.session().config().logPath));
        edt(() -> { panel.endSession(false); return null; });
    }

    @SuppressWarnings("unchecked")
    private static JList<SessionConfig> list(CovraPanel panel) {
        return find(panel, JList.class, l -> true);
    }

    private static int index(CovraPanel panel, SessionConfig c) {
        JList<SessionConfig> list = list(panel);
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i).logPath.equals(c.logPath)) return i;
        }
        return -1;
    }

    private static void click(CovraPanel panel, SessionConfig c, int count, boolean right) {
        JList<SessionConfig> list = list(panel);
        list.setSize(300, list.getPreferredSize().height);
        Rectangle r = list.getCellBounds(index(panel, c), index(panel, c));
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 4, r.y + 4, count, false,
                right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
    }

    private static void key(CovraPanel panel, int code) {
        JList<SessionConfig> list = list(panel);
        // As the focus manager hands a key to the focused list; headless, the list cannot hold the focus.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(list,
                new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Right-clicks the row and picks the item of the menu it builds; headless, the menu cannot be shown. */
    private static void menu(CovraPanel panel, SessionConfig c, String item) {
        List<JPopupMenu> menus = new ArrayList<>();
        AWTEventListener built = e -> {
            if (e.getSource() instanceof JPopupMenu m && !menus.contains(m)) menus.add(m);
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(built, AWTEvent.CONTAINER_EVENT_MASK);
        try {
            click(panel, c, 1, true);
        } catch (RuntimeException headless) {
            System.out.println("Recent sessions menu not shown: " + headless);
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(built);
        }
        button(menus.get(0), item).doClick();
    }
}
