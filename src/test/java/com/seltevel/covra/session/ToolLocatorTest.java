/*
 * Writes small /bin/sh scripts into a temp folder as fake jadx and adb executables. It then checks
 * how ToolLocator validates a platforms folder, reads a JADX version, accepts an adb hint and
 * parses adb device listings. The tests need a system with /bin/sh.
 */
package com.seltevel.covra.session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ToolLocatorTest {

    @TempDir
    Path dir;

    private String script(String name, String body) throws IOException {
        File f = dir.resolve(name).toFile();
        Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
        // Fails the test early if the file system cannot mark the script executable.
        assertTrue(f.setExecutable(true));
        return f.getAbsolutePath();
    }

    @Test
    void platformsFolderNeedsAnAndroidJar() throws IOException {
        File platforms = dir.resolve("platforms").toFile();
        assertTrue(new File(platforms, "android-33").mkdirs());
        assertFalse(ToolLocator.isPlatformsFolder(platforms));
        assertFalse(ToolLocator.isPlatformsFolder(new File(platforms, "missing")));
        // The folder becomes valid once android-33 holds a file named android.jar, even an empty
        // one.
        Files.writeString(platforms.toPath().resolve("android-33/android.jar"), "");
        assertTrue(ToolLocator.isPlatformsFolder(platforms));
    }

    @Test
    void jadxVersionIsNullForWhatIsNotJadx() throws IOException {
        // A program that exits with an error and a missing file both give null; otherwise the
        // printed text is taken as the version.
        assertNull(ToolLocator.jadxVersion(script("fails", "echo 'Unknown option: --version'; exit 2")));
        assertNull(ToolLocator.jadxVersion(dir.resolve("absent").toString()));
        assertEquals("1.5.6", ToolLocator.jadxVersion(script("jadx", "echo 1.5.6")));
    }

    @Test
    void findsTheHintOnlyWhenItIsExecutable() throws IOException {
        String adb = script("adb", "exit 0");
        assertEquals(adb, ToolLocator.findAdb(adb));
        assertTrue(new File(adb).setExecutable(false));
        // Only inequality is asserted, because with the hint rejected the result may be some other
        // path or null.
        assertNotEquals(adb, ToolLocator.findAdb(adb));
    }

    @Test
    void adbDevicesListsReadyDevicesWithTheirModel() throws IOException {
        // The script answers only to exactly "devices -l". The unauthorized device is dropped, the
        // model's underscores become spaces, and a device with no model gets an empty string.
        String adb = script("adb", "[ \"$*\" = 'devices -l' ] || exit 1\n"
                + "printf 'List of devices attached\\n"
                + "emulator-5554          device product:sdk model:sdk_gphone64_arm64 transport_id:1\\n"
                + "R58M12345              unauthorized usb:1-1 transport_id:2\\n"
                + "0123456789ABCDEF       device usb:2-1 transport_id:3\\n\\n'");
        List<String[]> devices = ToolLocator.adbDevices(adb);
        assertEquals(2, devices.size());
        assertArrayEquals(new String[]{"emulator-5554", "sdk gphone64 arm64"}, devices.get(0));
        assertArrayEquals(new String[]{"0123456789ABCDEF", ""}, devices.get(1));
        assertTrue(ToolLocator.adbDevices(dir.resolve("absent").toString()).isEmpty());
    }
}
