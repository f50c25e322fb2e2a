/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.fileChooser;

/** What a save dialog offers: its title and the file extensions it filters by. */
public class FileSaverDescriptor {

    final String title;
    final String[] extensions;

    /**
     * The description is dropped in this stub; IntelliJ shows it in the dialog.
     */
    public FileSaverDescriptor(String title, String description, String... extensions) {
        this.title = title;
        this.extensions = extensions;
    }
}
