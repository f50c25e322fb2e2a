/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.ui.content.ContentManager;

import java.util.List;

import javax.swing.JComponent;

/** A side panel of the IDE window that shows contents. */
public interface ToolWindow {

    ContentManager getContentManager();

    /** Buttons in the title bar. */
    void setTitleActions(List<AnAction> actions);

    /** Items added to the title bar's options menu. */
    void setAdditionalGearActions(DefaultActionGroup group);

    JComponent getComponent();

    /** Shows the tool window, then runs {@code runnable} when not null. */
    void activate(Runnable runnable);
}
