/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ide.actions;

import java.awt.Desktop;
import java.io.File;

/** Shows a file or folder in the system's file manager, or prints its path where there is none. */
public final class RevealFileAction {

    private RevealFileAction() {
    }

    /** Opens the folder holding {@code file}. */
    public static void openFile(File file) {
        // Opens only the parent folder; the IDE also selects the file in its file manager.
        open(file.getAbsoluteFile().getParentFile(), file);
    }

    public static void openDirectory(File directory) {
        open(directory, directory);
    }

    private static void open(File folder, File shown) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(folder);
                return;
            } catch (Exception e) {
                System.out.println("Could not open " + folder + ": " + e.getMessage());
            }
        }
        System.out.println("Reveal: " + shown.getAbsolutePath());
    }
}
