/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TestAnswers;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/** Asks for one file or folder; a queued {@link TestAnswers} answer (a File or null) takes its place. */
public final class FileChooser {

    private FileChooser() {
    }

    /** The chosen file, or null when cancelled. */
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Component parent, Project project,
                                         VirtualFile toSelect) {
        if (TestAnswers.hasAnswer()) {
            File answer = (File) TestAnswers.next();
            return answer == null ? null : new VirtualFile(answer);
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(descriptor.title);
        chooser.setFileSelectionMode(descriptor.selectionMode);
        if (descriptor.filter != null) {
            chooser.setFileFilter(descriptor.filter);
        }
        if (toSelect != null) {
            chooser.setSelectedFile(new File(toSelect.getPath()));
        }
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION
                ? new VirtualFile(chooser.getSelectedFile()) : null;
    }
}
