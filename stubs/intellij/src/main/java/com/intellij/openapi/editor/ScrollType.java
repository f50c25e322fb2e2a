/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor;

/** How far to scroll: just enough, or so the caret line sits in the upper part of the view. */
public enum ScrollType {
    /**
     * The IDE also has CENTER, CENTER_DOWN and RELATIVE.
     */
    MAKE_VISIBLE, CENTER_UP
}
