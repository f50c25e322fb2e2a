/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.ui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/** A modal dialog around a panel. */
public class DialogBuilder {

    private final Component parent;
    private String title;
    private JComponent centerPanel;
    private boolean okAction;

    public DialogBuilder(Component parent) {
        this.parent = parent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCenterPanel(JComponent panel) {
        centerPanel = panel;
    }

    public void addOkAction() {
        okAction = true;
    }

    /** Shows the dialog until it is closed. */
    public void show() {
        // IntelliJ's show returns the exit code; this one returns nothing, and a queued answer
        // skips the dialog.
        TestAnswers.MESSAGES.add(title);
        if (TestAnswers.hasAnswer()) {
            TestAnswers.next();
            return;
        }
        new JOptionPane(centerPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                okAction ? null : new Object[0]).createDialog(parent, title).setVisible(true);
    }
}
