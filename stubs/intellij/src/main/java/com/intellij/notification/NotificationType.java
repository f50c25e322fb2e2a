/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.notification;

/** How serious a notification is. */
public enum NotificationType {
    /**
     * There is no ERROR or IDE_UPDATE, which the IDE has.
     */
    INFORMATION, WARNING
}
