/*
 * Starts a LogMonitor on a log file in a temp folder and turns each coverage callback into a
 * string such as "initial {classes=[a.B]}" on a queue, which next() waits on for up to five
 * seconds. Status callbacks record whether the file exists and count the polls. After each test
 * the monitor is stopped and the LogParser singleton is reset, since its state outlives the
 * monitor.
 */
package com.seltevel.covra.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.androlog.LogParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogMonitorTest {

    @TempDir
    Path dir;

    /**
     * Filled from the monitor's callbacks and read by the test thread, hence the blocking queue
     * and the volatile fields.
     */
    private final BlockingQueue<String> coverage = new LinkedBlockingQueue<>();
    private volatile boolean exists;
    private volatile int polls;
    private LogMonitor monitor;

    @AfterEach
    void stop() {
        monitor.stop();
        LogParser.v().reset();
    }

    private Path start(String content) throws Exception {
        Path log = dir.resolve("logs.txt");
        // With null no file is written, so the monitor starts on a path that does not exist yet.
        if (content != null) Files.writeString(log, content);
        monitor = new LogMonitor(log.toString(), "ANDROLOG", new LogMonitor.Listener() {
            public void onCoverage(Map<String, List<String>> newlyCovered, boolean initial) {
                coverage.add((initial ? "initial " : "live ") + newlyCovered);
            }

            public void onStatus(boolean fileExists, long fileSize) {
                exists = fileExists;
                polls++;
            }
        });
        monitor.start();
        return log;
    }

    private static String line(String message) {
        return "D/ANDROLOG( 1234): " + message + "\n";
    }

    private static void append(Path log, String text) throws Exception {
        Files.writeString(log, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String next() throws InterruptedException {
        return coverage.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void existingContentIsOneInitialBatchThenCompleteLinesAreLive() throws Exception {
        // The repeated CLASS=a.B is reported once and the OTHER tag is ignored. All existing
        // content arrives as one initial batch.
        Path log = start(line("CLASS=a.B") + line("METHOD=<a.B: void c()>") + line("CLASS=a.B")
                + "D/OTHER( 1): CLASS=a.X\n");
        assertEquals("initial {classes=[a.B], methods=[<a.B: void c()>]}", next());

        // The second line lacks its newline, so only the activity is reported. The half line stays
        // pending, with nothing reported for over a second, until "Late\n" completes it as
        // CLASS=a.Late.
        append(log, line("ACTIVITY=a.Main") + "D/ANDROLOG( 1234): CLASS=a.");
        assertEquals("live {activities=[a.Main]}", next());
        assertNull(coverage.poll(1200, TimeUnit.MILLISECONDS));
        append(log, "Late\n");
        assertEquals("live {classes=[a.Late]}", next());
    }

    @Test
    void aFileCreatedLateIsLiveAndATruncatedFileIsReadAgain() throws Exception {
        Path log = start(null);
        // Waits up to five seconds for the first status poll, so the file is known to be missing
        // before it is created.
        for (int i = 0; i < 50 && polls == 0; i++) Thread.sleep(100);
        assertFalse(exists);
        append(log, line("SERVICE=a.S") + line("CLASS=a.Long.Name.To.Make.It.Longer"));
        assertEquals("live {services=[a.S], classes=[a.Long.Name.To.Make.It.Longer]}", next());
        assertTrue(exists);

        // The new content is shorter than the two lines before, which the long class name ensures,
        // so the monitor sees the size drop and reads the file from its start.
        Files.writeString(log, line("CLASS=a.C"));
        assertEquals("live {classes=[a.C]}", next());
    }
}
