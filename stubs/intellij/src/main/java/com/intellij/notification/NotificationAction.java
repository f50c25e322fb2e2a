/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.notification;

/** A button of a notification. */
public final class NotificationAction {

    private final String text;
    private final Runnable action;

    private NotificationAction(String text, Runnable action) {
        this.text = text;
        this.action = action;
    }

    /** A button that runs {@code action}, then closes its notification. */
    public static NotificationAction createSimpleExpiring(String text, Runnable action) {
        return new NotificationAction(text, action);
    }

    public String getText() {
        return text;
    }

    public void actionPerformed(Notification notification) {
        action.run();
        notification.expire();
    }
}
