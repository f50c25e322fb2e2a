/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.scale;

/** The user interface scale; Java scales for HiDPI screens itself, so it is 1. */
public final class JBUIScale {

    private JBUIScale() {
    }

    /**
     * Unlike IntelliJ, neither overload applies a scale factor.
     */
    public static float scale(float value) {
        return value;
    }

    public static int scale(int value) {
        return value;
    }
}
