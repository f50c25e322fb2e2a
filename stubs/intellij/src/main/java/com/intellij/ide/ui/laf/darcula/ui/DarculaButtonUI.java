/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ide.ui.laf.darcula.ui;

/** The IDE's button look; plain Swing ignores its client property. */
public final class DarculaButtonUI {

    /** Client property asking for the default (confirming) button style. */
    public static final String DEFAULT_STYLE_KEY = "JButton.defaultStyle";

    private DarculaButtonUI() {
    }
}
