package com.seltevel.covra.utils;

import com.seltevel.covra.session.ToolLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the JADX command line to decompile an APK into CovRA's data folder, one run at a time.
 */
public class JADXDecompiler {

    /**
     * Matches JADX lines such as "progress: 3 of 12", capturing the done and total counts.
     */
    private static final Pattern PROGRESS = Pattern.compile("progress: (\\d+) of (\\d+)");

    private static JADXDecompiler instance;

    private String executable = "";
    private volatile Process process;

    private JADXDecompiler() {
    }

    public static synchronized JADXDecompiler v() {
        if (instance == null) {
            instance = new JADXDecompiler();
        }
        return instance;
    }

    public void setExecutable(String path) {
        executable = path;
    }

    public boolean hasExecutable() {
        return !executable.isEmpty();
    }

    /**
     * Decompiles the APK into the folder named by key (its SHA-256) under the data folder, and
     * returns that folder; a complete earlier output is reused. progress gets percentages.
     */
    public File decompile(File apk, String key, IntConsumer progress) throws IOException, InterruptedException {
        File out = new File(Constants.HOME_FOLDER, "jadx" + File.separator + key);
        File complete = new File(out, ".complete");
        // The marker is written only after a run that produced a sources folder, so its presence
        // means the output can be reused as it is.
        if (complete.isFile()) {
            progress.accept(100);
            return out;
        }
        // Error output is merged into the one stream read below, so error text can become the last
        // line quoted when the run fails.
        ProcessBuilder pb = new ProcessBuilder(executable, "-d", out.getPath(), apk.getPath()).redirectErrorStream(true);
        String javaHome = ToolLocator.usableJavaHome();
        // JAVA_HOME is set only when ToolLocator finds a usable one; otherwise the child inherits
        // the current environment.
        if (javaHome != null) pb.environment().put("JAVA_HOME", javaHome);
        Process p = pb.start();
        process = p;
        // JADX redraws its progress line with carriage returns, so both \r and \n end a line.
        StringBuilder line = new StringBuilder();
        String last = "";
        try (Reader reader = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                Matcher m = PROGRESS.matcher(line);
                // Multiplying before dividing keeps integer precision: "progress: 3 of 12" gives
                // 100*3/12 = 25. Math.max keeps a total of 0 from dividing by zero.
                if (m.find()) progress.accept(100 * Integer.parseInt(m.group(1)) / Math.max(1, Integer.parseInt(m.group(2))));
                if (!line.toString().isBlank()) last = line.toString().trim();
                line.setLength(0);
            }
        }
        // Text after the final line break has no terminator, so it is checked here as the last
        // line.
        if (!line.toString().isBlank()) last = line.toString().trim();
        int exit = p.waitFor();
        // cancel sets the field to null, so a mismatch after the wait means the run was cancelled
        // rather than finished.
        if (process != p) throw new InterruptedException("JADX was cancelled.");
        process = null;
        // JADX exits with an error when some classes failed, but still writes the others.
        if (!new File(out, "sources").isDirectory()) {
            throw new IOException("JADX exited with code " + exit + (last.isEmpty() ? "" : ": " + last));
        }
        complete.createNewFile();
        progress.accept(100);
        return out;
    }

    /** Ends a running decompilation, if any. */
    public void cancel() {
        Process p = process;
        process = null;
        if (p != null) {
            // Destroying the process alone does not end its children, so they are destroyed first.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
    }
}
