/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.fileChooser;

import java.awt.Component;

/** Makes save dialogs. */
public class FileChooserFactory {

    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Component parent) {
        return new FileSaverDialog(descriptor, parent);
    }
}
