/*
 * Runs adb child processes on one daemon thread to copy a device's logcat lines of one tag into a
 * file, and retries as the device comes and goes. start() launches the loop, which repeats three
 * steps: wait-for-device, a single optional logcat -c, then capture(), which streams lines into
 * the file until logcat exits. stop() sets a volatile flag, kills the current process and
 * interrupts the thread. run() and stop() share the object's lock over the process field, so a new
 * command is either killed by stop or refused by run.
 */
package com.seltevel.covra.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Captures a device's log lines of one tag into a file with {@code adb logcat -s <identifier>},
 * on a background thread: it waits for the device, clears its log once when asked, appends every
 * line it gets to the file, and when the device goes away waits for it again until {@link #stop()}.
 * The file is then read like any other log file.
 */
public class AdbLogcat {

    /** What the capture is doing; reported to the listener on each change. */
    public enum State { WAITING, CAPTURING, DISCONNECTED }

    private final String adb;
    private final String serial;
    private final String identifier;
    private final File logFile;
    private final boolean clearLogcat;
    private final Consumer<State> listener;

    /**
     * Written by stop() on the caller's thread and read by the loop thread without the lock, hence
     * volatile.
     */
    private volatile boolean stopped;
    /**
     * The most recently started adb process; run() and stop() touch it only while holding this
     * object's lock.
     */
    private Process process;
    private Thread thread;

    /**
     * @param serial      the device, or empty for any device
     * @param clearLogcat whether to clear the device's log before the first capture
     */
    public AdbLogcat(String adb, String serial, String identifier, File logFile, boolean clearLogcat,
                     Consumer<State> listener) {
        this.adb = adb;
        this.serial = serial;
        this.identifier = identifier;
        this.logFile = logFile;
        this.clearLogcat = clearLogcat;
        this.listener = listener;
    }

    public void start() {
        // start() is meant to be called once; a second call would start a second loop writing to
        // the same file.
        thread = new Thread(this::loop, "CovRA adb logcat");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the running adb command and the loop; nothing is reported afterwards. */
    public synchronized void stop() {
        stopped = true;
        if (process != null) process.destroy();
        if (thread != null) thread.interrupt();
    }

    private void loop() {
        // Starts as already cleared when no clearing was asked, so logcat -c runs at most once per
        // AdbLogcat, even after reconnects.
        boolean cleared = !clearLogcat;
        // The first round reports WAITING. Every round after a capture reports DISCONNECTED.
        State idle = State.WAITING;
        while (!stopped) {
            report(idle);
            try {
                // A nonzero exit, such as adb failing to reach a server, waits a second before
                // trying again, so the loop does not spin.
                if (run("wait-for-device").waitFor() != 0) {
                    Thread.sleep(1000);
                    continue;
                }
                if (!cleared) {
                    // The exit code of the clear is ignored; the capture goes ahead either way.
                    run("logcat", "-c").waitFor();
                    cleared = true;
                }
                capture();
                idle = State.DISCONNECTED;
                // A pause keeps a device whose logcat fails at once from restarting it in a tight loop.
                Thread.sleep(500);
            } catch (IOException e) {
                // Any IOException lands here, including run() refusing after stop(). After the
                // pause the while condition sees stopped and ends the loop.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Appends the device's lines of the identifier's tag to the log file until logcat ends. */
    private void capture() throws IOException, InterruptedException {
        Process p = run("logcat", "-s", identifier);
        // Reported as soon as logcat starts, before any line arrives.
        report(State.CAPTURING);
        File folder = logFile.getAbsoluteFile().getParentFile();
        if (folder != null) folder.mkdirs();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                out.write(line + "\n");
                // Flushed line by line, so a reader polling the file sees each line as soon as it
                // arrives.
                out.flush();
            }
        }
        // readLine returns null only when logcat closes its output, so this wait is normally
        // short.
        p.waitFor();
    }

    /** Starts {@code adb [-s serial] args}; fails once stopped, so no command outlives stop(). */
    private synchronized Process run(String... args) throws IOException {
        if (stopped) throw new IOException("stopped");
        List<String> command = new ArrayList<>(List.of(adb));
        // An empty serial leaves out -s, and adb then picks the device itself.
        if (!serial.isEmpty()) command.addAll(List.of("-s", serial));
        command.addAll(Arrays.asList(args));
        // Merging stderr keeps adb's error messages in the same stream. During capture they are
        // written to the log file like any other line.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        return process;
    }

    private void report(State state) {
        // After stop() the listener is never called again, even by a round already in progress.
        if (!stopped) listener.accept(state);
    }
}
