/*
 * Runs an AdbLogcat capture against an adb script whose devices are files in a temporary folder,
 * and follows its state through the callback passed to the constructor. The test connects and
 * removes the device by creating and deleting its file. It appends lines to the device's log and
 * checks that the capture file gets only the identifier's new lines. await polls every 50 ms for
 * up to ten seconds.
 */
package com.seltevel.covra.session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Capture through the adb stand-in, whose devices live in a temporary folder. */
class AdbLogcatTest {

    @TempDir
    Path dir;

    /**
     * Written by the capture's callback and read by the polling test thread, so it is volatile.
     */
    private volatile AdbLogcat.State state;

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private void awaitState(AdbLogcat.State expected) throws InterruptedException {
        await(expected.name(), () -> state == expected);
    }

    @Test
    void capturesTheIdentifiersLinesWhileTheDeviceIsConnected() throws Exception {
        Path devices = Files.createDirectories(dir.resolve("devices"));
        Path adb = dir.resolve("adb");
        Files.writeString(adb, "#!/bin/sh\nCOVRA_ADB_HOME='" + devices + "' exec '"
                + new File("stubs/adb/adb").getAbsolutePath() + "' \"$@\"\n");
        assertTrue(adb.toFile().setExecutable(true));
        Path device = devices.resolve("emulator-5554");
        Path deviceLog = devices.resolve("emulator-5554.log");
        // This line is already in the device log before capture, and the capture starts by
        // clearing the log, so it must never reach the capture file.
        Files.writeString(deviceLog, "01-01 10:00:00.000  1  1 D ANDROLOG: METHOD=<old: void run()>\n");
        // The logs folder does not exist yet.
        File logFile = dir.resolve("logs/capture.log").toFile();

        AdbLogcat logcat = new AdbLogcat(adb.toString(), "", "ANDROLOG", logFile, true, s -> state = s);
        logcat.start();
        try {
            awaitState(AdbLogcat.State.WAITING);
            // Half a second later it must still be waiting: with no device file there is no
            // capture.
            Thread.sleep(500);
            assertEquals(AdbLogcat.State.WAITING, state);

            Files.writeString(device, "Pixel 7\n");
            awaitState(AdbLogcat.State.CAPTURING);
            // The OTHER line shares the payload format but not the tag, so only the ANDROLOG line
            // may be captured.
            Files.writeString(deviceLog, "01-01 10:00:01.000  1  1 D OTHER: METHOD=<other: void run()>\n"
                    + "01-01 10:00:01.000  1  1 D ANDROLOG: METHOD=<a.B: void c()>\n", StandardOpenOption.APPEND);
            await("the captured line", () -> logFile.isFile() && read(logFile).contains("<a.B: void c()>"));
            assertFalse(read(logFile).contains("old"), "the device log was not cleared first");
            assertFalse(read(logFile).contains("OTHER"), "a line of another tag was captured");

            Files.delete(device);
            awaitState(AdbLogcat.State.DISCONNECTED);
            Files.writeString(device, "Pixel 7\n");
            awaitState(AdbLogcat.State.CAPTURING);
        } finally {
            // stop runs in finally so a failed assertion leaves no capture running.
            logcat.stop();
        }
        // After stop, no child process of this JVM may still be alive.
        await("no adb process left", () -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
    }

    /**
     * Returns an empty string when the file cannot be read, for example before it is created, so
     * await keeps polling.
     */
    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
