/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.notification;

import com.intellij.ide.StandInIde;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The notification groups that plugin.xml declares. */
public class NotificationGroupManager {

    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    /** The group plugin.xml declares as {@code <notificationGroup id="...">}, or null. */
    public NotificationGroup getNotificationGroup(String id) {
        NodeList groups = StandInIde.pluginXml().getElementsByTagName("notificationGroup");
        for (int i = 0; i < groups.getLength(); i++) {
            if (id.equals(((Element) groups.item(i)).getAttribute("id"))) {
                // Each call gives a new group that keeps no id, so its notifications carry no
                // group id, unlike the IDE's.
                return new NotificationGroup();
            }
        }
        return null;
    }

    /** A declared group of notifications. */
    public static final class NotificationGroup {

        public Notification createNotification(String title, String content, NotificationType type) {
            return new Notification(title, content, type);
        }
    }
}
