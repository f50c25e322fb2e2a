/*
 * Keeps one process-wide Settings object, loaded lazily from settings.json and written back in
 * full after each change. The methods that read or change the object synchronize on it. Recent
 * sessions are matched by APK path and log path together, so the same pair never appears twice.
 */
package com.seltevel.covra.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jordansamhi.androspecter.printers.Writer;
import com.seltevel.covra.utils.Constants;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * CovRA's remembered settings: the tool paths and the recent sessions. Kept as JSON in
 * {@link Constants#HOME_FOLDER}; a missing or unreadable file gives the defaults.
 */
public class Settings {

    /**
     * The cap enforced by rememberSession; the newest entries are kept.
     */
    private static final int MAX_RECENT = 10;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Loaded on the first call to v() and kept for the life of the process.
     */
    private static Settings instance;

    /** The jadx launcher; empty when not chosen or found yet. */
    public String jadxPath = "";
    /** The adb executable; empty when not found. */
    public String adbPath = "";
    /** Newest first, at most ten. */
    public List<SessionConfig> recentSessions = new ArrayList<>();

    public static synchronized Settings v() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static File file() {
        return new File(Constants.HOME_FOLDER, "settings.json");
    }

    /** Reads the settings file; the defaults when it is missing or cannot be read. */
    static Settings load() {
        File f = file();
        if (f.isFile()) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which falls through to the defaults.
                Settings s = GSON.fromJson(r, Settings.class);
                if (s != null) {
                    return s;
                }
            } catch (Exception e) {
                Writer.v().pwarning("Ignoring unreadable settings " + f + ": " + e.getMessage());
            }
        }
        return new Settings();
    }

    public synchronized void save() {
        File f = file();
        try {
            Files.createDirectories(f.getParentFile().toPath());
            // The whole object is rewritten each time. A failure is only logged, and the in-memory
            // state stays changed.
            Files.writeString(f.toPath(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Writer.v().perror("Could not save settings to " + f + ": " + e.getMessage());
        }
    }

    /** The most recently started session, or {@code null} when there is none. */
    public synchronized SessionConfig lastSession() {
        return recentSessions.isEmpty() ? null : recentSessions.get(0);
    }

    /** Stamps the session's start time and puts it first, replacing one with the same APK and log. */
    public synchronized void rememberSession(SessionConfig config) {
        config.lastUsed = System.currentTimeMillis();
        // Removes any entry with the same APK and log, so starting a known session moves it to the
        // front instead of adding a copy.
        recentSessions.removeIf(same(config));
        recentSessions.add(0, config);
        // Trims from the end, which drops the oldest entries past ten.
        while (recentSessions.size() > MAX_RECENT) {
            recentSessions.remove(recentSessions.size() - 1);
        }
        save();
    }

    public synchronized void forgetSession(SessionConfig config) {
        recentSessions.removeIf(same(config));
        save();
    }

    /** Records the package the analysis found, so the recent list can show it. */
    public synchronized void updatePackageName(SessionConfig config, String packageName) {
        config.packageName = packageName;
        // Matching entries in the list get the package name too, so the list shows it even when
        // config is a separate copy of an entry.
        recentSessions.stream().filter(same(config)).forEach(c -> c.packageName = packageName);
        save();
    }

    private static Predicate<SessionConfig> same(SessionConfig config) {
        // Only the APK path and log path decide sameness; every other option is ignored.
        return c -> c.apkPath.equals(config.apkPath) && c.logPath.equals(config.logPath);
    }
}
