/*
 * Finds the external tools a session needs and queries them with short-lived processes. The
 * lookups try an explicit hint first, then PATH, then a fixed list of usual folders, and return ""
 * when nothing is found. The run helper starts a command, waits with a timeout and returns its
 * non-blank output lines, or null on any failure. jadxVersion and adbDevices build on it.
 */
package com.seltevel.covra.session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Finds the Android platforms, JADX, adb and a Java to run JADX with, and asks adb for its devices. */
public final class ToolLocator {

    /**
     * Chooses the Windows executable names (.bat, .exe) for the lookups.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("win");
    private static final String HOME = System.getProperty("user.home");

    private ToolLocator() {
    }

    /** True when the folder holds at least one {@code android-*} folder with an {@code android.jar}. */
    public static boolean isPlatformsFolder(File folder) {
        // A listing of a missing folder returns null, which the next line treats as no platforms.
        File[] versions = folder.listFiles(f -> f.getName().startsWith("android-")
                && new File(f, "android.jar").isFile());
        return versions != null && versions.length > 0;
    }

    /** The platforms folder of the first SDK found, or the empty string when there is none. */
    public static String findPlatforms() {
        for (File sdk : sdkRoots()) {
            File platforms = new File(sdk, "platforms");
            if (isPlatformsFolder(platforms)) {
                return platforms.getAbsolutePath();
            }
        }
        return "";
    }

    /** The jadx launcher: the hint when it is executable, else from PATH, else the usual places; "" when none. */
    public static String findJadx(String hint) {
        String name = WINDOWS ? "jadx.bat" : "jadx";
        List<File> places = new ArrayList<>();
        // Unix-style folders; on Windows they rarely exist and are simply skipped.
        for (String dir : new String[]{"/opt/homebrew/bin", "/usr/local/bin", HOME + "/jadx/bin", "/opt/jadx/bin"}) {
            places.add(new File(dir, name));
        }
        return find(hint, name, places);
    }

    /** The adb executable: the hint when it is executable, else from PATH, else the SDKs' platform-tools; "" when none. */
    public static String findAdb(String hint) {
        String name = WINDOWS ? "adb.exe" : "adb";
        List<File> places = new ArrayList<>();
        for (File sdk : sdkRoots()) {
            places.add(new File(sdk, "platform-tools" + File.separator + name));
        }
        return find(hint, name, places);
    }

    private static String find(String hint, String name, List<File> places) {
        // A hint is used only when it names an existing executable file, and otherwise the search
        // goes on.
        if (hint != null && !hint.isEmpty() && executable(new File(hint))) {
            return hint;
        }
        List<File> candidates = new ArrayList<>();
        // PATH entries come first and in order. Empty entries are skipped rather than treated as
        // the working directory.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (!dir.isEmpty()) candidates.add(new File(dir, name));
        }
        // The usual places are tried only after every PATH entry.
        candidates.addAll(places);
        for (File f : candidates) {
            if (executable(f)) return f.getAbsolutePath();
        }
        return "";
    }

    private static boolean executable(File f) {
        return f.isFile() && f.canExecute();
    }

    /** ANDROID_HOME, ANDROID_SDK_ROOT, then the default SDK folders of macOS, Linux and Windows. */
    private static List<File> sdkRoots() {
        List<File> roots = new ArrayList<>();
        for (String env : new String[]{"ANDROID_HOME", "ANDROID_SDK_ROOT"}) {
            String value = System.getenv(env);
            if (value != null && !value.isEmpty()) roots.add(new File(value));
        }
        roots.add(new File(HOME, "Library/Android/sdk"));
        roots.add(new File(HOME, "Android/Sdk"));
        String localAppData = System.getenv("LOCALAPPDATA");
        // The Windows default. It is added only when LOCALAPPDATA is set, unlike the two
        // home-based folders.
        if (localAppData != null) roots.add(new File(localAppData, "Android\\Sdk"));
        return roots;
    }

    /** Runs {@code path --version} with a usable Java; the version it prints, or null when that fails. */
    public static String jadxVersion(String path) {
        ProcessBuilder pb = new ProcessBuilder(path, "--version");
        String javaHome = usableJavaHome();
        // Gives the jadx launcher a Java to run with, when one exists.
        if (javaHome != null) pb.environment().put("JAVA_HOME", javaHome);
        List<String> lines = run(pb.redirectErrorStream(true), 60);
        if (lines == null || lines.isEmpty()) return null;
        // The last non-blank line is taken as the version, skipping any earlier lines the launcher
        // prints.
        return lines.get(lines.size() - 1);
    }

    /** JAVA_HOME, else the running JVM's home, whichever has a bin/java; null when neither has. */
    public static String usableJavaHome() {
        for (String home : new String[]{System.getenv("JAVA_HOME"), System.getProperty("java.home")}) {
            if (home != null && new File(home, "bin" + File.separator + (WINDOWS ? "java.exe" : "java")).isFile()) {
                return home;
            }
        }
        return null;
    }

    /**
     * Runs {@code adb devices -l}: {serial, description} for each device that is ready (state
     * {@code device}); the description is its model, or "" when adb gives none.
     */
    public static List<String[]> adbDevices(String adbPath) {
        List<String[]> devices = new ArrayList<>();
        List<String> lines = run(new ProcessBuilder(adbPath, "devices", "-l"), 15);
        if (lines == null) return devices;
        for (String line : lines) {
            String[] fields = line.split("\\s+");
            // Keeps only lines whose second field is device. The header line and devices that are
            // offline or unauthorized are skipped.
            if (fields.length < 2 || !fields[1].equals("device")) continue;
            String model = "";
            for (String field : fields) {
                // Takes the model: field and turns underscores into spaces, so model:Some_Phone
                // gives "Some Phone".
                if (field.startsWith("model:")) model = field.substring(6).replace('_', ' ');
            }
            // The serial is the first field, as adb prints it.
            devices.add(new String[]{fields[0], model});
        }
        return devices;
    }

    /** The non-blank lines a command prints, or null when it cannot start, times out or fails. */
    private static List<String> run(ProcessBuilder pb, int timeoutSeconds) {
        try {
            Process p = pb.start();
            // Closes the child's input, so a command that reads from stdin sees end of input
            // instead of waiting.
            p.getOutputStream().close();
            // The process is killed if it runs past the timeout, and the caller gets null.
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            if (p.exitValue() != 0) return null;
            List<String> lines = new ArrayList<>();
            // Output is read after the process has ended, split on any line break and trimmed.
            for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (!line.isBlank()) lines.add(line.trim());
            }
            return lines;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
