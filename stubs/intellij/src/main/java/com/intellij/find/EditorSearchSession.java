/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.find;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/** A find bar above an editor: Enter selects the next match, Escape closes the bar. */
public final class EditorSearchSession {

    private EditorSearchSession() {
    }

    /**
     * Returns void, unlike the platform's start, which returns the session. Search here is plain
     * case-sensitive text, without the platform's case, word and regex options.
     */
    public static void start(EditorEx editor, Project project) {
        JComponent host = editor.getComponent();
        JTextArea area = editor.getContentComponent();
        java.awt.Component open = ((BorderLayout) host.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        if (open != null) {
            open.requestFocusInWindow();
            return;
        }
        JTextField field = new JTextField();
        field.addActionListener(e -> {
            String text = area.getText();
            String wanted = field.getText();
            int i = text.indexOf(wanted, area.getSelectionEnd());
            i = i < 0 ? text.indexOf(wanted) : i;
            if (!wanted.isEmpty() && i >= 0) {
                area.select(i, i + wanted.length());
                area.getCaret().setSelectionVisible(true);
            }
        });
        field.registerKeyboardAction(e -> {
            host.remove(field);
            host.revalidate();
            host.repaint();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
        host.add(field, BorderLayout.NORTH);
        host.revalidate();
        field.requestFocusInWindow();
    }
}
