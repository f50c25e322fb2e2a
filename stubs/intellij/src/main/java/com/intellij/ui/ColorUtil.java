/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui;

import java.awt.Color;

/** Colour helpers. */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** True when the colour's perceived brightness is below half. */
    public static boolean isDark(Color c) {
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() < 128;
    }
}
