package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.session.ToolLocator;

import java.io.File;
import java.nio.file.Path;

/** Resolves the Android SDK configured in the IDE, when running inside Android Studio. */
final class IdeSdk {

    private IdeSdk() {
    }

    /** The configured SDK root, or {@code null} when this is not Android Studio or no SDK is set. */
    static File root() {
        try {
            // Reflection keeps this class loadable when the Android plugin classes are absent; any
            // failure on the way, including a missing class or method, is caught below and
            // reported as null.
            Class<?> ideSdks = Class.forName("com.android.tools.idea.sdk.IdeSdks");
            Object instance = ideSdks.getMethod("getInstance").invoke(null);
            Object path = ideSdks.getMethod("getAndroidSdkPath").invoke(instance);
            // Only a File or a Path result is used; any other type, or null, means no SDK.
            if (path instanceof File) {
                return (File) path;
            }
            if (path instanceof Path) {
                return ((Path) path).toFile();
            }
            return null;
        } catch (Throwable ideNotAvailable) {
            return null;
        }
    }

    /** The {@code platforms} folder of the IDE's SDK, falling back to ordinary discovery. */
    static String platformsFolder() {
        File sdk = root();
        if (sdk != null) {
            File platforms = new File(sdk, "platforms");
            if (ToolLocator.isPlatformsFolder(platforms)) {
                return platforms.getAbsolutePath();
            }
        }
        return ToolLocator.findPlatforms();
    }

    /** The IDE's adb, or the empty string when it is not set. */
    static String adb() {
        File sdk = root();
        if (sdk == null) {
            return "";
        }
        // Windows is detected by "win" anywhere in os.name, which picks the adb.exe name.
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        File adb = new File(sdk, "platform-tools" + File.separator + (windows ? "adb.exe" : "adb"));
        // The empty string also covers an SDK with no adb, or one that cannot be executed.
        return adb.canExecute() ? adb.getAbsolutePath() : "";
    }
}
