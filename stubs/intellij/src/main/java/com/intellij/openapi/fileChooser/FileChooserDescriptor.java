/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.fileChooser;

import javax.swing.filechooser.FileFilter;

/** What a file chooser offers: files or folders, which files, and its title. */
public class FileChooserDescriptor {

    final int selectionMode;
    final FileFilter filter;
    String title;

    FileChooserDescriptor(int selectionMode, FileFilter filter) {
        this.selectionMode = selectionMode;
        this.filter = filter;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
