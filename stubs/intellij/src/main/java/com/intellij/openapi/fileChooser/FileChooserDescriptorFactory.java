/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.fileChooser;

import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/** The usual file chooser descriptors. */
public final class FileChooserDescriptorFactory {

    private FileChooserDescriptorFactory() {
    }

    public static FileChooserDescriptor createSingleFolderDescriptor() {
        return new FileChooserDescriptor(JFileChooser.DIRECTORIES_ONLY, null);
    }

    public static FileChooserDescriptor createSingleFileDescriptor(String extension) {
        return new FileChooserDescriptor(JFileChooser.FILES_ONLY,
                new FileNameExtensionFilter("*." + extension, extension));
    }

    public static FileChooserDescriptor createSingleFileNoJarsDescriptor() {
        return new FileChooserDescriptor(JFileChooser.FILES_ONLY, new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() || !f.getName().toLowerCase(Locale.ROOT).endsWith(".jar");
            }

            @Override
            public String getDescription() {
                return "Files other than jars";
            }
        });
    }
}
