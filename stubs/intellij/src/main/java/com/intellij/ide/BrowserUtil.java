/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ide;

import java.awt.Desktop;
import java.io.File;

/** Opens a file in the system's browser, or prints its path where there is none. */
public final class BrowserUtil {

    private BrowserUtil() {
    }

    public static void browse(File file) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(file.toURI());
                return;
            } catch (Exception e) {
                System.out.println("Could not browse " + file + ": " + e.getMessage());
            }
        }
        System.out.println("Open: " + file.getAbsolutePath());
    }
}
