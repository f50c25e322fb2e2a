/*
 * Each test starts with no settings.json in Constants.HOME_FOLDER and checks Settings through
 * fresh Settings.load() calls. Whatever is asserted after a reload was therefore written to disk
 * by rememberSession, updatePackageName or forgetSession.
 */
package com.seltevel.covra.session;

import com.seltevel.covra.utils.Constants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** Settings as the setup form and the session use them, through the file in the test home folder. */
class SettingsTest {

    private final File file = new File(Constants.HOME_FOLDER, "settings.json");

    @BeforeEach
    void noFile() {
        // Guards the delete below: the home folder must lie under a target folder, never the
        // user's real one.
        assertTrue(Constants.HOME_FOLDER.contains("target"), "tests must not touch the real home");
        file.delete();
    }

    /**
     * Sets only the two paths; every other field keeps its SessionConfig default.
     */
    private static SessionConfig session(String apk, String log) {
        SessionConfig c = new SessionConfig();
        c.apkPath = apk;
        c.logPath = log;
        return c;
    }

    @Test
    void remembersSessionsAcrossAReload() {
        Settings s = Settings.load();
        assertNull(s.lastSession());
        s.jadxPath = "/opt/jadx/bin/jadx";
        SessionConfig first = session("/apps/a.apk", "/logs/a.txt");
        first.logSource = SessionConfig.LogSource.ADB;
        first.adbSerial = "emulator-5554";
        s.rememberSession(first);
        s.rememberSession(session("/apps/b.apk", "/logs/b.txt"));
        // A new config with the same APK and log paths finds the stored entry, so entries are
        // matched by those paths, not by object.
        s.updatePackageName(session("/apps/a.apk", "/logs/a.txt"), "com.example.a");

        Settings reloaded = Settings.load();
        assertEquals("/opt/jadx/bin/jadx", reloaded.jadxPath);
        assertEquals("", reloaded.adbPath);
        assertEquals("b.apk", reloaded.lastSession().displayName());
        SessionConfig a = reloaded.recentSessions.get(1);
        assertEquals("com.example.a", a.displayName());
        assertEquals(SessionConfig.LogSource.ADB, a.logSource);
        assertEquals("emulator-5554", a.adbSerial);
        // Fields the test never set come back with their defaults, and lastUsed has been set.
        assertEquals("ANDROLOG", a.logIdentifier);
        assertTrue(a.lastUsed > 0 && a.useJadx && a.clearLogcat);
        assertEquals("adb emulator-5554  ·  ANDROLOG  ·  with libraries  ·  JADX", a.optionsSummary());
    }

    @Test
    void keepsOneEntryPerApkAndLogNewestFirstAtMostTen() {
        Settings s = Settings.load();
        // Twelve APKs leave 11 down to 2, since at most ten are kept. Re-adding 5.apk with l.txt
        // moves it to the front. 5.apk with other.txt is a new entry and pushes out 2, giving
        // [5/other, 5/l, 11, 10, 9, 8, 7, 6, 4, 3].
        for (int i = 0; i < 12; i++) s.rememberSession(session("/apps/" + i + ".apk", "/logs/l.txt"));
        s.rememberSession(session("/apps/5.apk", "/logs/l.txt"));
        s.rememberSession(session("/apps/5.apk", "/logs/other.txt"));
        assertEquals(10, s.recentSessions.size());
        assertEquals("/logs/other.txt", s.lastSession().logPath);
        assertEquals("/apps/5.apk", s.recentSessions.get(1).apkPath);
        assertEquals(1, s.recentSessions.stream().filter(c -> c.logPath.equals("/logs/l.txt")
                && c.apkPath.equals("/apps/5.apk")).count());
        assertEquals("/apps/11.apk", s.recentSessions.get(2).apkPath);

        // Forgetting also saves, as the fresh loads show: nine entries remain, and 5.apk with
        // l.txt is the newest again.
        s.forgetSession(session("/apps/5.apk", "/logs/other.txt"));
        assertEquals(9, Settings.load().recentSessions.size());
        assertEquals("/apps/5.apk", Settings.load().lastSession().apkPath);
    }

    @Test
    void unreadableFileGivesDefaults() throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        // Malformed JSON gives the defaults instead of an exception.
        Files.writeString(file.toPath(), "{ not json");
        Settings s = Settings.load();
        assertEquals("", s.jadxPath);
        assertTrue(s.recentSessions.isEmpty());
    }
}
