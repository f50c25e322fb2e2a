/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Modal message dialogs. */
public final class Messages {

    private Messages() {
    }

    public static void showErrorDialog(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showInfoMessage(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    private static void show(Component parent, String message, String title, int type) {
        // Unlike IntelliJ, the text is recorded and a queued answer replaces the dialog.
        TestAnswers.MESSAGES.add(title + ": " + message);
        if (TestAnswers.hasAnswer()) {
            TestAnswers.next();
        } else {
            JOptionPane.showMessageDialog(parent, message, title, type);
        }
    }
}
