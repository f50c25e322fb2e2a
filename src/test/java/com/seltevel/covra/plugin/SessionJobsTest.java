package com.seltevel.covra.plugin;

import static com.seltevel.covra.plugin.CovraUi.*;
import static javax.swing.SwingUtilities.getAncestorOfClass;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ide.StandInIde;
import com.intellij.notification.Notification;
import com.intellij.openapi.ui.TestAnswers;
import com.intellij.openapi.wm.ToolWindowManager;
import com.seltevel.covra.TestApk;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.plugin.ui.Bar;
import com.seltevel.covra.plugin.ui.Card;
import com.seltevel.covra.plugin.ui.Dashboard;
import com.seltevel.covra.plugin.ui.Helper;
import com.seltevel.covra.plugin.ui.LoadingPanel;
import com.seltevel.covra.plugin.ui.SessionSetupPanel;
import com.seltevel.covra.plugin.ui.TimelineChart;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionJobsTest {

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void liveCoverageFromALogFile() throws Exception {
        CovraPanel panel = open("Live");
        var config = config("live.log");
        Files.writeString(Path.of(config.logPath), "01-01 12:00:00.000  1  1 D ANDROLOG: ACTIVITY=com.demo.MainActivity\n");
        start(panel, config);
        waitFor("the restored activity", () -> text(panel).contains("1 covered items"));
        Files.writeString(Path.of(config.logPath), "D/ANDROLOG( 12): ACTIVITY=com.demo.SecondActivity\n", StandardOpenOption.APPEND);
        waitFor("the live activity", () -> text(panel).contains("2 covered items"));
        assertTrue(text(panel).contains("com.demo"));
    }

    @Test
    void logFileStatesInTheTopAndStatusBars() throws Exception {
        CovraPanel panel = open("States");
        Path log = Path.of(config("states.log").logPath);
        start(panel, config("states.log"));
        waitFor("no log file yet", () -> text(panel).contains("Waiting for states.log to be created")
                && pill(panel).equals("Waiting for logs"));
        Files.writeString(log, "");
        waitFor("an empty log file", () -> text(panel).contains("Reading states.log (0 B)")
                && pill(panel).equals("Watching \u00b7 states.log"));
        String line = "D/ANDROLOG( 12): ACTIVITY=com.demo.SecondActivity\n";
        Files.writeString(log, line);
        waitFor("a live line", () -> text(panel).contains("Reading states.log (" + line.length() + " B)")
                && pill(panel).equals("Live"));
    }

    @Test
    void analyzeAnInstrumentedApk() throws Exception {
        CovraPanel panel = open("Analyze");
        SessionConfig config = config("analyze.log");
        config.useCache = false;
        LoadingPanel loading = press(panel, config);
        assertTrue(edt(() -> text(loading)).contains("Analyzing app.apk\n"));
        waitFor("the session to go live", () -> panel.session() != null && panel.session().isLive());
        String shown = edt(() -> text(loading) + text(panel));
        for (String part : List.of("Reading the manifest\ncom.demo", "8 statements, 11 methods", "2 transitions",
                "Skipped \u2014 Not requested", "com.demo\nv1.2  \u00b7  API 15\u201316  \u00b7  app.apk",
                "0 of 8 statements", "Fresh analysis")) assertTrue(shown.contains(part), part);
        assertTrue(TestAnswers.NOTIFICATIONS.isEmpty());
    }

    /** Cancel, a failing analysis and an APK whose probes log under another identifier. */
    @Test
    void analysisCancelFailureAndInstrumentationWarning() throws Exception {
        CovraPanel panel = open("Problems");
        SessionConfig config = config("problems.log");
        config.useCache = false;
        press(panel, config);
        click(panel, "Cancel");
        waitFor("the cancelled analysis to end", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().endsWith(".AnalysisPipeline")));
        assertTrue(edt(() -> all(panel, Bar.class).isEmpty() && panel.session() == null));

        config.apkPath = Files.writeString(dir().resolve("notes.apk"), "not an APK").toString();
        LoadingPanel loading = press(panel, config);
        waitFor("the failure", () -> text(loading).contains("The analysis failed\n")
                && text(loading).contains("CovRA could not analyze this APK: "));
        click(panel, "Back to setup");
        assertEquals(1, edt(() -> all(panel, SessionSetupPanel.class).size()));

        config.apkPath = TestApk.build(Files.createTempDirectory("covra-other"), "OTHER").getPath();
        start(panel, config);
        Notification warning = TestAnswers.NOTIFICATIONS.get(0);
        assertTrue((warning.getTitle() + ": " + warning.getContent())
                .startsWith("CovRA cannot record coverage: The probes in this APK log with the identifier \"OTHER\""));
    }

    @Test
    void captureWithAdb() throws Exception {
        Path devices = Files.createDirectories(dir().resolve("devices")), adb = dir().resolve("adb");
        Files.writeString(adb, "#!/bin/sh\nCOVRA_ADB_HOME='" + devices + "' exec '"
                + new File("stubs/adb/adb").getAbsolutePath() + "' \"$@\"\n");
        assertTrue(adb.toFile().setExecutable(true));
        Path device = Files.writeString(devices.resolve("emulator-5554"), "Pixel 7\n");
        Path deviceLog = Files.writeString(devices.resolve("emulator-5554.log"),
                "01-01 10:00:00.000  1  1 D ANDROLOG: ACTIVITY=com.demo.MainActivity\n");
        Settings.v().adbPath = adb.toString();
        CovraPanel panel = open("Adb");
        SessionConfig config = config("adb.log");
        config.logSource = SessionConfig.LogSource.ADB;
        JComboBox<?> combo = edt(() -> {
            panel.showSetup(config);
            return find(panel, JComboBox.class, c -> true);
        });
        waitFor("the device list", () -> combo.getItemCount() == 2);
        assertEquals("emulator-5554  \u00b7  Pixel 7", combo.getItemAt(1));
        Files.delete(device);
        edt(() -> {
            combo.setSelectedIndex(1);
            button(panel, "Start session").doClick();
            return null;
        });
        waitFor("no device", () -> panel.session() != null && text(panel).contains("Waiting for a device\u2026"));
        Files.writeString(device, "Pixel 7\n");
        waitFor("the capture", () -> text(panel).contains("Capturing from emulator-5554 into adb.log"));
        Files.writeString(deviceLog, "D/ANDROLOG( 12): ACTIVITY=com.demo.SecondActivity\n", StandardOpenOption.APPEND);
        waitFor("the captured line", () -> text(panel).contains("1 covered items"));
        String captured = Files.readString(Path.of(config.logPath));
        assertTrue(captured.contains("SecondActivity") && !captured.contains("MainActivity"), captured);
        Files.delete(device);
        waitFor("the lost device", () -> text(panel).contains("Device disconnected \u2014 reconnecting\u2026"));
    }

    @Test
    void dashboard() throws Exception {
        CovraPanel panel = open("Dashboard");
        SessionConfig config = config("dashboard.log");
        start(panel, config);
        Dashboard dashboard = edt(() -> find(panel, Dashboard.class, d -> true));
        JTextField command = edt(() -> find(dashboard, JTextField.class, f -> true));
        assertEquals("adb logcat -s ANDROLOG > \"" + config.logPath + "\"", command.getText());
        assertTrue(edt(() -> getAncestorOfClass(Helper.Surface.class, command).isVisible()));
        List<JList> lists = edt(() -> all(dashboard, JList.class));
        assertEquals(0, lists.get(0).getModel().getSize());
        assertEquals("com.demo.MainActivity", lists.get(1).getModel().getElementAt(0));
        int[] emptyChart = edt(() -> chart(dashboard));

        Files.writeString(Path.of(config.logPath), "D/ANDROLOG( 12): ACTIVITY=com.demo.MainActivity\n");
        waitFor("the visited screen", () -> text(dashboard).contains("1 of 2 visited"));
        assertFalse(edt(() -> getAncestorOfClass(Helper.Surface.class, command).isVisible()));
        assertEquals("com.demo.MainActivity", ((CoverageModel.Event) lists.get(0).getModel().getElementAt(0)).item);
        assertEquals("com.demo.SecondActivity", lists.get(1).getModel().getElementAt(0));
        assertTrue(edt(() -> all(dashboard, Card.class).stream().anyMatch(c ->
                c.getAccessibleContext().getAccessibleName().equals("Activities: 50.0% covered, 1 of 2"))));
        assertFalse(Arrays.equals(emptyChart, edt(() -> chart(dashboard))));
    }

    /** HTML through the title action, JSON (by extension, any case) through the bar, and a failing export. */
    @Test
    void exportReport() throws Exception {
        CovraPanel panel = open("Export");
        CovraSession session = start(panel, config("export.log"));
        File html = dir().resolve("report.html").toFile(), json = dir().resolve("report.JSON").toFile();
        TestAnswers.queue(html, json, dir().resolve("missing/report.html").toFile(), "OK");
        var window = (ToolWindowManager.Window) ToolWindowManager.getInstance(session.project()).getToolWindow("CovRA");
        edt(() -> {
            StandInIde.perform(window.getTitleActions().get(1), session.project()); // Export Report
            return null;
        });
        assertTrue(Files.readString(html.toPath()).contains("com.demo"));
        assertNotified(html, "Open report", "Show in folder");
        click(panel, "Export");
        click(panel, "Export");
        assertTrue(Files.readString(json.toPath()).startsWith("{"));
        assertNotified(json, "Show in folder", "Open file");
        assertEquals(2, TestAnswers.NOTIFICATIONS.size());
        assertTrue(TestAnswers.MESSAGES.get(0).startsWith("CovRA: Could not export the report: "));
    }

    /** Fills the form with the config and presses "Start session"; returns the loading screen. */
    private static LoadingPanel press(CovraPanel panel, SessionConfig config) throws Exception {
        return edt(() -> {
            panel.showSetup(config);
            button(panel, "Start session").doClick();
            return find(panel, LoadingPanel.class, l -> true);
        });
    }

    private static void click(CovraPanel panel, String button) throws Exception {
        edt(() -> {
            button(panel, button).doClick();
            return null;
        });
    }

    /** The top bar's status pill text. */
    private static String pill(CovraPanel panel) throws Exception {
        Field text = Helper.Pill.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(find(find(panel, Bar.class, b -> true), Helper.Pill.class, p -> true));
    }

    private static int[] chart(Dashboard dashboard) {
        TimelineChart chart = find(dashboard, TimelineChart.class, c -> true);
        chart.setSize(600, 270);
        BufferedImage image = new BufferedImage(600, 270, BufferedImage.TYPE_INT_RGB);
        chart.paint(image.getGraphics());
        return image.getRGB(0, 0, 600, 270, null, 0, 600);
    }

    /** The last notification tells of the exported file; its two actions run. */
    private static void assertNotified(File file, String first, String second) {
        Notification n = TestAnswers.NOTIFICATIONS.get(TestAnswers.NOTIFICATIONS.size() - 1);
        assertEquals("Coverage report exported: " + file.getPath(), n.getTitle() + ": " + n.getContent());
        assertEquals(List.of(first, second), n.getActions().stream().map(a -> a.getText()).toList());
        n.getActions().forEach(a -> a.actionPerformed(n));
    }
}
