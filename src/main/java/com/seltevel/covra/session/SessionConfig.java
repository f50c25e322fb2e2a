/*
 * Holds the settings of one session as public mutable fields, so Gson can write them and read them
 * back, and derives the display strings that the recent-sessions list shows.
 */
package com.seltevel.covra.session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What one coverage session runs on, as the setup form collects it. Stored as JSON by
 * {@link Settings}; a field missing from the file keeps the default below, which is what the form
 * shows for a new session.
 */
public class SessionConfig {

    /** Where the coverage log lines come from. */
    public enum LogSource { FILE, ADB }

    public String apkPath = "";
    public String logPath = "";
    public LogSource logSource = LogSource.FILE;
    public String platformsPath = "";
    /**
     * The default log identifier. It must match the identifier the probes log with, or no coverage
     * is found.
     */
    public String logIdentifier = "ANDROLOG";
    public boolean includeLibraries = true;
    public boolean useJadx = true;
    public boolean useCache = true;
    /**
     * Only used when logSource is ADB.
     */
    public boolean clearLogcat = true;
    /** Empty for any connected device. */
    public String adbSerial = "";
    /** When the session was last started, in epoch milliseconds; 0 when never. */
    public long lastUsed;
    /** The app's package, recorded once an analysis has read the manifest; empty until then. */
    public String packageName = "";

    /** The APK's file name, e.g. "app-debug.apk". */
    public String apkName() {
        // Only the name is taken from the path, and "" gives "".
        return new File(apkPath).getName();
    }

    /** The package name when known, else the APK's name. */
    public String displayName() {
        // Falls back to the file name until an analysis has recorded the package.
        return packageName.isEmpty() ? apkName() : packageName;
    }

    /** One short line of the log source and the options, e.g. "adb emulator-5554  ·  ANDROLOG  ·  JADX". */
    public String optionsSummary() {
        List<String> parts = new ArrayList<>();
        // For adb with no serial the summary reads "adb (any device)".
        parts.add(logSource == LogSource.ADB
                ? "adb " + (adbSerial.isEmpty() ? "(any device)" : adbSerial) : "Log file");
        parts.add(logIdentifier);
        parts.add(includeLibraries ? "with libraries" : "app code only");
        if (useJadx) parts.add("JADX");
        // JADX appears only when it is on. With JADX off, a file source and app code only, the
        // result is "Log file  ·  ANDROLOG  ·  app code only".
        return String.join("  ·  ", parts);
    }
}
