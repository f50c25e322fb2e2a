/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/** A confirmation with a confirm and a cancel button. */
public final class MessageDialogBuilder {

    private final String title;
    private final String message;
    private String yesText = "OK";
    private String noText = "Cancel";

    private MessageDialogBuilder(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public static MessageDialogBuilder okCancel(String title, String message) {
        return new MessageDialogBuilder(title, message);
    }

    public MessageDialogBuilder yesText(String text) {
        yesText = text;
        return this;
    }

    public MessageDialogBuilder noText(String text) {
        noText = text;
        return this;
    }

    /** True when the user confirms. */
    public boolean ask(Component parent) {
        TestAnswers.MESSAGES.add(title + ": " + message);
        // Unlike IntelliJ, a queued answer replaces the dialog here, and it must be a Boolean or
        // the cast fails.
        if (TestAnswers.hasAnswer()) {
            return (Boolean) TestAnswers.next();
        }
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, new Object[] {yesText, noText}, yesText) == 0;
    }
}
