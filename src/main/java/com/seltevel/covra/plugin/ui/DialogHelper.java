/*
 * Provides static wrappers around IntelliJ Platform dialogs, file choosers, save dialogs and
 * balloon notifications for the plugin's UI. Each wrapper uses "CovRA" as the dialog title or the
 * notification group id. File pickers return a java.io.File, or null when the user cancels.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.Component;
import java.io.File;

/** Message dialogs, file choosers and balloon notifications for the plugin UI. */
public class DialogHelper {

    /**
     * Serves as the title for message dialogs and as the id that notify uses to look up its
     * notification group, so it must match a registered group id.
     */
    public static final String NOTIFICATION_GROUP = "CovRA";

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private DialogHelper() {}

    public static void showError(Component parent, String message) {
        Messages.showErrorDialog(parent, message, NOTIFICATION_GROUP);
    }

    public static void showInfo(Component parent, String message) {
        Messages.showInfoMessage(parent, message, NOTIFICATION_GROUP);
    }

    public static boolean confirm(Component parent, String title, String message, String confirmText) {
        // Returns true only when the confirm button is pressed; Cancel or closing the dialog gives
        // false.
        return MessageDialogBuilder.okCancel(title, message)
                .yesText(confirmText)
                .noText("Cancel")
                .ask(parent);
    }

    /**
     * Opens a file chooser.
     *
     * @param extension file extension filter, or null to accept any file
     */
    public static File chooseFile(Component parent, String title, boolean directories,
                                  String extension, String current) {
        // directories takes precedence, so extension is ignored when choosing folders. A null
        // extension accepts any single file except jars.
        FileChooserDescriptor descriptor = directories
                ? FileChooserDescriptorFactory.createSingleFolderDescriptor()
                : extension != null
                ? FileChooserDescriptorFactory.createSingleFileDescriptor(extension)
                : FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
        descriptor.setTitle(title);

        // The current path is preselected only when it is non-empty and resolves in the local file
        // system; otherwise the chooser opens at its default location.
        VirtualFile toSelect = current != null && !current.isEmpty()
                ? LocalFileSystem.getInstance().findFileByIoFile(new File(current)) : null;
        VirtualFile chosen = FileChooser.chooseFile(descriptor, parent, null, toSelect);
        return chosen == null ? null : new File(chosen.getPath());
    }

    /** Opens a save dialog pre-selecting an existing path and its directory. */
    public static File saveFile(Component parent, String title, String current, String... extensions) {
        // The dialog filters by extension only when exactly one is given. With ("json") it filters
        // for json; with no extensions or with ("json", "csv") it applies no filter.
        FileSaverDescriptor descriptor = extensions.length == 1
                ? new FileSaverDescriptor(title, "", extensions[0])
                : new FileSaverDescriptor(title, "");

        FileSaverDialog dialog = FileChooserFactory.getInstance()
                .createSaveFileDialog(descriptor, parent);
        File cur = current != null && !current.isEmpty() ? new File(current) : null;
        // The dialog starts in the parent directory of the current path, or at its default
        // location when there is no parent or the directory cannot be resolved.
        VirtualFile dir = cur != null && cur.getAbsoluteFile().getParentFile() != null
                ? LocalFileSystem.getInstance().findFileByIoFile(cur.getAbsoluteFile().getParentFile())
                : null;
        // Suggests the current file's name; a null wrapper means the dialog was cancelled.
        VirtualFileWrapper wrapper = dialog.save(dir, cur == null ? null : cur.getName());
        return wrapper == null ? null : wrapper.getFile();
    }

    /** Shows a balloon notification with optional actions. */
    public static void notify(Project project, String title, String content,
                              NotificationType type, NotificationAction... actions) {
        Notification notification = NotificationGroupManager.getInstance()
                .getNotificationGroup(NOTIFICATION_GROUP)
                .createNotification(title, content, type);
        // Actions are added in the order they were passed; with none, the notification shows only
        // its title and content.
        for (NotificationAction action : actions) {
            notification.addAction(action);
        }
        notification.notify(project);
    }
}
