/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.util.ui;

import com.intellij.ui.scale.JBUIScale;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

/** Scaled sizes, insets and borders. */
public final class JBUI {

    private JBUI() {
    }

    public static int scale(int value) {
        return JBUIScale.scale(value);
    }

    public static Dimension size(int width, int height) {
        return new Dimension(scale(width), scale(height));
    }

    public static Insets emptyInsets() {
        return new Insets(0, 0, 0, 0);
    }

    /** Scaled empty borders. */
    public static final class Borders {

        private Borders() {
        }

        public static EmptyBorder empty() {
            return empty(0, 0, 0, 0);
        }

        public static EmptyBorder empty(int all) {
            return empty(all, all, all, all);
        }

        public static EmptyBorder empty(int vertical, int horizontal) {
            return empty(vertical, horizontal, vertical, horizontal);
        }

        public static EmptyBorder empty(int top, int left, int bottom, int right) {
            // Gives a plain EmptyBorder rather than IntelliJ's JBEmptyBorder, and its sizes stay
            // unscaled because JBUIScale returns values unchanged here.
            return new EmptyBorder(scale(top), scale(left), scale(bottom), scale(right));
        }
    }
}
