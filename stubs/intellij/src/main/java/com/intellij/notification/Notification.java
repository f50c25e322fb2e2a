/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TestAnswers;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/** A message with buttons, shown in a small window at the corner of the screen. */
public class Notification {

    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<NotificationAction> actions = new ArrayList<>();
    private boolean expired;
    private JDialog window;

    Notification(String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public List<NotificationAction> getActions() {
        return actions;
    }

    public Notification addAction(NotificationAction action) {
        actions.add(action);
        return this;
    }

    /** Prints "title: content", records it in {@link TestAnswers#NOTIFICATIONS} and shows it when there is a screen. */
    public void notify(Project project) {
        System.out.println(title + ": " + content);
        TestAnswers.NOTIFICATIONS.add(this);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(this::show);
        }
    }

    /** Closes the notification. */
    public void expire() {
        expired = true;
        if (window != null) {
            SwingUtilities.invokeLater(window::dispose);
        }
    }

    private void show() {
        if (expired) {
            return;
        }
        // The type is never shown here, while the IDE marks information and warning notifications
        // with their own icons.
        window = new JDialog((Frame) null, title, false);
        JTextArea text = new JTextArea(content, 0, 32);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setEditable(false);
        text.setOpaque(false);
        text.setBorder(new EmptyBorder(10, 12, 4, 12));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (NotificationAction action : actions) {
            JButton button = new JButton(action.getText());
            // A click passes only the notification, while the IDE also gives a notification action
            // the click's AnActionEvent.
            button.addActionListener(e -> action.actionPerformed(this));
            buttons.add(button);
        }
        window.add(text, BorderLayout.CENTER);
        window.add(buttons, BorderLayout.SOUTH);
        window.pack();
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.setLocation(screen.x + screen.width - window.getWidth() - 16,
                screen.y + screen.height - window.getHeight() - 16);
        window.setVisible(true);
    }
}
