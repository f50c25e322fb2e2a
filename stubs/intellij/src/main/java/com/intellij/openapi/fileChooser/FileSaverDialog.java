/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.ui.TestAnswers;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Asks where to save a file; a queued {@link TestAnswers} answer (a File or null) takes its place. */
public class FileSaverDialog {

    private final FileSaverDescriptor descriptor;
    private final Component parent;

    FileSaverDialog(FileSaverDescriptor descriptor, Component parent) {
        this.descriptor = descriptor;
        this.parent = parent;
    }

    /** The chosen file, starting in {@code baseDir} with {@code filename}; null when cancelled. */
    public VirtualFileWrapper save(VirtualFile baseDir, String filename) {
        // Unlike IntelliJ, this stub first takes a queued TestAnswers answer and then shows no
        // dialog.
        if (TestAnswers.hasAnswer()) {
            File answer = (File) TestAnswers.next();
            return answer == null ? null : new VirtualFileWrapper(answer);
        }
        JFileChooser chooser = new JFileChooser(baseDir == null ? null : baseDir.getPath());
        chooser.setDialogTitle(descriptor.title);
        if (descriptor.extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", descriptor.extensions),
                    descriptor.extensions));
        }
        if (filename != null) {
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), filename));
        }
        return chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION
                ? new VirtualFileWrapper(chooser.getSelectedFile()) : null;
    }
}
