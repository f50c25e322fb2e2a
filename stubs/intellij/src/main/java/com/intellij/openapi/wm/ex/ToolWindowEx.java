/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;

/** A tool window that can be resized. */
public interface ToolWindowEx extends ToolWindow {

    /** Widens the tool window by {@code value} pixels. */
    void stretchWidth(int value);
}
