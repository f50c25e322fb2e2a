/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.content;

import javax.swing.JComponent;

/** Makes contents for tool windows. */
public class ContentFactory {

    private static final ContentFactory INSTANCE = new ContentFactory();

    public static ContentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The displayName and isLockable are ignored here; IntelliJ uses the name as the tab title.
     */
    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component);
    }
}
