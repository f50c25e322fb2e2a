/*
 * Exercises the panel's setup form: its defaults, the validation message for each bad field, the
 * remembered last session, reuse of an earlier analysis, and the recent-sessions list. That list
 * is driven by mouse, keyboard and popup menu. Gestures are built as AWT events and dispatched on
 * the event thread through edt. A session start is detected by watching for a LoadingPanel being
 * added to a container. The test that empties the shared recent-sessions list restores and saves
 * it in a finally block.
 */
package com.seltevel.covra.plugin;

import static com.seltevel.covra.plugin.CovraUi.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seltevel.covra.plugin.ui.LoadingPanel;
import com.seltevel.covra.plugin.ui.ToggleSwitch;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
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
    void setupFormDefaultsValidationAndTheRememberedLastSession() throws Exception {
        // The recent sessions are copied out and cleared so the first panel shows the empty state.
        // The finally block puts them back and saves, whether or not the assertions pass.
        List<SessionConfig> others = new ArrayList<>(Settings.v().recentSessions);
        Settings.v().recentSessions.clear();
        try {
            CovraPanel first = open("Defaults");
            // Defaults: the identifier ANDROLOG, the clear-log toggle on, and the No previous text
            // visible.
            assertTrue(edt(() -> text(first).contains("ANDROLOG\n") && on(first, "Clear the device log first")
                    && find(first, JTextArea.class, t -> t.getText().startsWith("No previous")).isVisible()));
            SessionConfig remembered = config("remembered.log");
            // clearLogcat is turned off so the second panel can show it was filled from this
            // session rather than from defaults.
            remembered.clearLogcat = false;
            start(first, remembered);
            CovraPanel second = open("Remembered");
            assertTrue(edt(() -> text(second).contains(remembered.logPath)
                    && !on(second, "Clear the device log first")));
            String missing = dir().resolve("missing").toString();
            // Each call changes one field of an otherwise valid config and expects that field's
            // message.
            expectError(second, c -> c.apkPath = missing + ".apk", "Select the instrumented APK to analyze.");
            expectError(second, c -> c.logPath = "", "Select the log file coverage is read from.");
            // An existing-looking path whose folder is missing gets a different message from an
            // empty log path.
            expectError(second, c -> c.logPath = missing + "/a.log", "The folder of the log file does not exist.");
            // A single space counts as no identifier.
            expectError(second, c -> c.logIdentifier = " ", "Enter the log identifier used during instrumentation.");
            expectError(second, c -> c.platformsPath = missing, "Select a valid Android platforms folder.");
        } finally {
            Settings.v().recentSessions.addAll(others);
            Settings.v().save();
        }
    }

    @Test
    void reusePreviousAnalysisSkipsTheSootStep() throws Exception {
        CovraPanel panel = open("Cache");
        start(panel, config("fresh.log"));
        // After the first start has analyzed the APK, a start with another log file reports Cached
        // analysis, so the cached result does not depend on the log file.
        edt(() -> { panel.endSession(false); return null; });
        start(panel, config("cached.log"));
        assertTrue(edt(() -> text(panel)).contains("Cached analysis"));
    }

    @Test
    void recentSessionsPrefillResumeAndRemove() throws Exception {
        CovraPanel panel = open("Recent");
        SessionConfig c = config("recent.log");
        start(panel, c);
        // A single click on c's row, while another config's form is shown, only prefills the form
        // with c. No session starts.
        edt(() -> { panel.endSession(false); panel.showSetup(config("other.log")); click(panel, c, 1, false); return null; });
        assertNull(panel.session());
        assertTrue(edt(() -> text(panel)).contains(c.logPath));
        // A double click, Enter and the menu's start item must each resume c exactly once.
        resume(panel, c, () -> click(panel, c, 2, false));
        resume(panel, c, () -> key(panel, c, KeyEvent.VK_ENTER));
        resume(panel, c, () -> menu(panel, c, "Start this session"));
        edt(() -> { menu(panel, c, "Remove from recent sessions"); return null; });
        assertEquals(-1, (int) edt(() -> index(panel, c)));
        // Starting c again puts it back in the list, so Delete has a row to remove.
        start(panel, c);
        edt(() -> { panel.endSession(false); key(panel, c, KeyEvent.VK_DELETE); return null; });
        assertEquals(-1, (int) edt(() -> index(panel, c)));
    }

    /**
     * Returns whether the first ToggleSwitch whose accessible name equals the label is on.
     */
    private static boolean on(Component root, String name) {
        return find(root, ToggleSwitch.class, s -> name.equals(s.getAccessibleContext().getAccessibleName())).isSelected();
    }

    /**
     * Applies one change to a valid config, shows it and clicks Start session. The message must
     * then be in the panel text and no session may exist. The message is also the assertion's
     * failure text.
     */
    private static void expectError(CovraPanel panel, Consumer<SessionConfig> change, String message) throws Exception {
        SessionConfig c = config("invalid.log");
        change.accept(c);
        assertTrue(edt(() -> {
            panel.showSetup(c);
            button(panel, "Start session").doClick();
            return text(panel);
        }).contains(message), message);
        assertNull(panel.session());
    }

    /** Runs the gesture on the recent list, expects one session of c to start, and ends it. */
    private static void resume(CovraPanel panel, SessionConfig c, Runnable gesture) throws Exception {
        // The counter lives in an array so the listener lambda can change it. Exactly one
        // LoadingPanel added during the gesture means one session started, not two.
        int[] started = {0};
        AWTEventListener loading = e -> {
            if (e.getID() == ContainerEvent.COMPONENT_ADDED && ((ContainerEvent) e).getChild() instanceof LoadingPanel) started[0]++;
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(loading, AWTEvent.CONTAINER_EVENT_MASK);
        try {
            edt(() -> { gesture.run(); return null; });
        } finally {
            // The listener is removed in finally so later gestures are not counted.
            Toolkit.getDefaultToolkit().removeAWTEventListener(loading);
        }
        assertEquals(1, started[0], "sessions started");
        // Starting is asynchronous, so the test waits for a live session before reading its
        // config.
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
        // The list is sized first so getCellBounds gives a real rectangle, and the click lands 4
        // pixels inside its top-left corner. c must be in the list; for index -1 the bounds are
        // null and the click throws.
        Rectangle r = list.getCellBounds(index(panel, c), index(panel, c));
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 4, r.y + 4, count, false,
                right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
    }

    /** Selects c's row and hands the key to the list, which cannot hold the focus headless. */
    private static void key(CovraPanel panel, SessionConfig c, int code) {
        JList<SessionConfig> list = list(panel);
        // The row is selected first, since the key is handled against the selected row.
        list.setSelectedIndex(index(panel, c));
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(list,
                new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Right-clicks the row and picks the item of the menu it builds. */
    private static void menu(CovraPanel panel, SessionConfig c, String item) {
        // Any container event whose source is a JPopupMenu records that menu, and the last one
        // seen is kept.
        JPopupMenu[] menu = new JPopupMenu[1];
        AWTEventListener built = e -> {
            if (e.getSource() instanceof JPopupMenu m) menu[0] = m;
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(built, AWTEvent.CONTAINER_EVENT_MASK);
        try {
            click(panel, c, 1, true);
        } catch (RuntimeException headless) {
            // Headless, the menu is built but cannot be shown.
        }
        // The menu item is found by its text. If no menu was built, menu[0] is still null and the
        // lookup fails.
        Toolkit.getDefaultToolkit().removeAWTEventListener(built);
        button(menu[0], item).doClick();
    }
}
