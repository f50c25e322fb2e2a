/*
 * Drives a CovRA panel through whole session jobs on the event thread. The jobs are the log-file
 * states in the top and status bars, analyzing an APK with cancel and failure, capture through an
 * adb script, the dashboard filling as log lines arrive, and report export. Each test opens a
 * panel and starts or presses a session from a SessionConfig. It then appends lines to the
 * session's log file and polls with waitFor until the panel text matches. Dialog answers are
 * queued on TestAnswers first, and the MESSAGES and NOTIFICATIONS it records are read afterwards.
 */
package com.seltevel.covra.plugin;

import static com.intellij.openapi.ui.TestAnswers.*;
import static com.seltevel.covra.plugin.CovraUi.*;
import static java.util.concurrent.Executors.callable;
import static javax.swing.SwingUtilities.getAncestorOfClass;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ide.StandInIde;
import com.intellij.openapi.wm.ToolWindowManager;
import com.seltevel.covra.TestApk;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.plugin.ui.Bar;
import com.seltevel.covra.plugin.ui.Card;
import com.seltevel.covra.plugin.ui.Dashboard;
import com.seltevel.covra.plugin.ui.Helper;
import com.seltevel.covra.plugin.ui.LoadingPanel;
import com.seltevel.covra.plugin.ui.TimelineChart;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionJobsTest {

    /**
     * Calls closeAll after every test, whether it passed or failed.
     */
    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void logFileStatesInTheTopAndStatusBars() throws Exception {
        // The log file does not exist yet when the session starts, so the first state must be the
        // waiting one.
        CovraPanel panel = open("States");
        Path log = Path.of(start(panel, config("states.log")).config().logPath);
        waitFor("no log file yet", () -> text(panel).contains("Waiting for states.log to be created")
                && pill(panel).equals("Waiting for logs"));
        // An empty file already moves both bars on, showing a size of 0 B before any line has been
        // parsed.
        Files.writeString(log, "");
        waitFor("an empty log file", () -> text(panel).contains("Reading states.log (0 B)")
                && pill(panel).equals("Watching \u00b7 states.log"));
        // One line tagged ANDROLOG, in the format the session parses, switches the pill to Live.
        Files.writeString(log, "D/ANDROLOG( 12): ACTIVITY=com.demo.SecondActivity\n");
        waitFor("a live line", () -> pill(panel).equals("Live"));
    }

    /** Cancel; the loading screen and session; a failure; probes of another identifier. */
    @Test
    void analyzeAnInstrumentedApk() throws Exception {
        CovraPanel panel = open("Analyze");
        var config = config("analyze.log");
        // useCache is off so each press below runs the analysis rather than reusing an earlier
        // result.
        config.useCache = false;
        press(panel, config);
        // Cancel is clicked right after the press, while the analysis is still running.
        edt(callable(() -> button(panel, "Cancel").doClick()));
        // Cancellation is judged by scanning every live thread's stack for a frame of a class
        // whose name ends in .AnalysisPipeline. When no such frame is left, the analysis work has
        // stopped.
        waitFor("the cancelled analysis", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().endsWith(".AnalysisPipeline")));
        // A cancelled analysis leaves no Bar in the panel and no session.
        assertTrue(edt(() -> all(panel, Bar.class).isEmpty() && panel.session() == null));

        // The returned loading panel is kept so its step texts can still be read once the session
        // is shown.
        LoadingPanel loading = press(panel, config);
        // 0 of 8 statements appears once the session is up and nothing has been covered.
        waitFor("the session", () -> text(panel).contains("0 of 8 statements"));
        String shown = edt(() -> text(loading) + text(panel));
        // Each fragment is asserted on its own and passed as the failure message, so a failing run
        // names the missing part.
        for (String part : List.of("Analyzing app.apk\n", "Reading the manifest\ncom.demo", "8 statements, 11 methods",
                "2 transitions", "Skipped \u2014 Not requested",
                "com.demo\nv1.2  \u00b7  API 15\u201316  \u00b7  app.apk")) assertTrue(shown.contains(part), part);

        // A text file with an .apk name makes the analysis fail, and the error is shown on the
        // loading panel.
        config.apkPath = Files.writeString(dir().resolve("notes.apk"), "not an APK").toString();
        LoadingPanel failed = press(panel, config);
        waitFor("the failure", () -> text(failed).contains("The analysis failed\n")
                && text(failed).contains("CovRA could not analyze this APK: "));

        // The APK is built with the identifier OTHER while the config keeps ANDROLOG, so start
        // yields a notification instead of recording coverage.
        config.apkPath = TestApk.build(Files.createTempDirectory("covra-other"), "OTHER").getPath();
        start(panel, config);
        assertEquals("CovRA cannot record coverage", NOTIFICATIONS.get(0).getTitle());
    }

    @Test
    void captureWithAdb() throws Exception {
        // The adb script runs the script under stubs/adb with COVRA_ADB_HOME set to the devices
        // folder. Each file there is one device, and the file's content is its model name.
        Path devices = Files.createDirectories(dir().resolve("devices")), adb = dir().resolve("adb");
        Files.writeString(adb, "#!/bin/sh\nCOVRA_ADB_HOME='" + devices + "' exec '"
                + new File("stubs/adb/adb").getAbsolutePath() + "' \"$@\"\n");
        // setExecutable must succeed, or the panel could not run the script.
        assertTrue(adb.toFile().setExecutable(true));
        Path device = Files.writeString(devices.resolve("emulator-5554"), "Pixel 7\n");
        // adbPath is set before the panel opens so the setup form lists devices through this
        // script.
        Settings.v().adbPath = adb.toString();
        CovraPanel panel = open("Adb");
        var config = config("adb.log");
        config.logSource = SessionConfig.LogSource.ADB;
        // The setup form is shown on the event thread, and the first combo box found in it is the
        // device list.
        JComboBox<?> combo = edt(() -> {
            panel.showSetup(config);
            return find(panel, JComboBox.class, c -> true);
        });
        // The list fills asynchronously. With one device file it holds two items, and the device
        // is the second.
        waitFor("the device list", () -> combo.getItemCount() == 2);
        assertEquals("emulator-5554  \u00b7  Pixel 7", combo.getItemAt(1));
        edt(callable(() -> {
            combo.setSelectedIndex(1);
            button(panel, "Start session").doClick();
        }));
        waitFor("the capture", () -> text(panel).contains("Capturing from emulator-5554 into adb.log"));
        // Deleting the device file drops it from the script's device list, which the capture
        // reports as a disconnection.
        Files.delete(device);
        waitFor("the lost device", () -> text(panel).contains("Device disconnected \u2014 reconnecting\u2026"));
    }

    @Test
    void dashboard() throws Exception {
        CovraPanel panel = open("Dashboard");
        var config = start(panel, config("dashboard.log")).config();
        Dashboard dashboard = edt(() -> find(panel, Dashboard.class, d -> true));
        JTextField command = edt(() -> find(dashboard, JTextField.class, f -> true));
        // With no line read yet, the dashboard shows the logcat command for this log path, and its
        // helper surface is visible.
        assertEquals("adb logcat -s ANDROLOG > \"" + config.logPath + "\"", command.getText());
        assertTrue(edt(() -> getAncestorOfClass(Helper.Surface.class, command).isVisible()));
        // lists.get(0) is read below as the event list and lists.get(1) as the screens not yet
        // visited, in the order all returns them.
        List<JList> lists = edt(() -> all(dashboard, JList.class));
        assertEquals("com.demo.MainActivity", lists.get(1).getModel().getElementAt(0));
        // The pixels of the empty timeline are kept to compare with the chart after the first
        // event.
        int[] emptyChart = edt(() -> chart(dashboard));

        Files.writeString(Path.of(config.logPath), "D/ANDROLOG( 12): ACTIVITY=com.demo.MainActivity\n");
        // The demo app has two activities, so one visited line gives 1 of 2.
        waitFor("the visited screen", () -> text(dashboard).contains("1 of 2 visited"));
        // Once a line has arrived, the helper surface with the command is hidden.
        assertFalse(edt(() -> getAncestorOfClass(Helper.Surface.class, command).isVisible()));
        assertEquals("com.demo.MainActivity", ((CoverageModel.Event) lists.get(0).getModel().getElementAt(0)).item);
        assertEquals("com.demo.SecondActivity", lists.get(1).getModel().getElementAt(0));
        // The card exposes its figure through the accessible name: 1 of 2 activities is 50.0%.
        assertTrue(edt(() -> all(dashboard, Card.class).stream().anyMatch(c ->
                c.getAccessibleContext().getAccessibleName().equals("Activities: 50.0% covered, 1 of 2"))));
        assertFalse(Arrays.equals(emptyChart, edt(() -> chart(dashboard))));
    }

    /** HTML through the title action; JSON (any case) and a failure through the bar. */
    @Test
    void exportReport() throws Exception {
        CovraPanel panel = open("Export");
        var project = start(panel, config("export.log")).project();
        File html = dir().resolve("report.html").toFile(), json = dir().resolve("report.JSON").toFile();
        // Answers are used in call order. The title action takes the HTML path and the two bar
        // exports take the JSON path and a path in a missing folder. OK dismisses the error
        // message.
        queue(html, json, dir().resolve("missing/report.html").toFile(), "OK");
        // The cast to ToolWindowManager.Window gives access to the title actions of the window
        // registered as CovRA.
        var window = (ToolWindowManager.Window) ToolWindowManager.getInstance(project).getToolWindow("CovRA");
        edt(callable(() -> {
            // Title action 1 is run as the export, so it takes the first queued file.
            StandInIde.perform(window.getTitleActions().get(1), project);
            button(panel, "Export").doClick();
            button(panel, "Export").doClick();
        }));
        // The HTML report starts with < and the JSON one with {, so each file was written in the
        // format its extension names.
        assertTrue(Files.readString(html.toPath()).startsWith("<") && Files.readString(json.toPath()).startsWith("{"));
        assertTrue(MESSAGES.get(0).startsWith("CovRA: Could not export the report: "));
        // Only the two exports that succeeded notify. HTML offers opening the report first, while
        // JSON offers the folder first.
        assertEquals(List.of("Coverage report exported: " + html + " [Open report, Show in folder]",
                "Coverage report exported: " + json + " [Show in folder, Open file]"), NOTIFICATIONS.stream().map(n ->
                n.getTitle() + ": " + n.getContent() + " " + n.getActions().stream().map(a -> a.getText()).toList())
                .toList());
        // Every notification action is run once so its handler executes in the test IDE.
        NOTIFICATIONS.forEach(n -> n.getActions().forEach(a -> a.actionPerformed(n)));
    }

    /**
     * Reads the private field text by reflection from the first Pill inside the first Bar. A
     * renamed field makes getDeclaredField throw, which fails the test.
     */
    private static String pill(CovraPanel panel) throws Exception {
        Field text = Helper.Pill.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(find(find(panel, Bar.class, b -> true), Helper.Pill.class, p -> true));
    }

    /**
     * Sizes the first TimelineChart to 600 by 270 and paints it into an RGB image. It returns the
     * top 240 rows as one array of 600 * 240 = 144000 pixels, so two calls can be compared with
     * Arrays.equals.
     */
    private static int[] chart(Dashboard dashboard) {
        TimelineChart chart = find(dashboard, TimelineChart.class, c -> true);
        chart.setSize(600, 270);
        BufferedImage image = new BufferedImage(600, 270, BufferedImage.TYPE_INT_RGB);
        chart.paint(image.getGraphics());
        return image.getRGB(0, 0, 600, 240, null, 0, 600);
    }
}
