/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

/** A colour with a light and a dark value; the dark one applies while the look and feel is dark. */
public class JBColor extends Color {

    public static final JBColor WHITE = new JBColor(Color.WHITE, Color.WHITE);
    public static final JBColor MAGENTA = new JBColor(Color.MAGENTA, Color.MAGENTA);

    private final Color dark;

    public JBColor(Color light, Color dark) {
        super(light.getRGB(), true);
        this.dark = dark;
    }

    /** True while the look and feel's panel background is light. */
    public static boolean isBright() {
        // This stub judges brightness from Panel.background; IntelliJ asks its current theme.
        Color background = UIManager.getColor("Panel.background");
        return background == null || !ColorUtil.isDark(background);
    }

    @Override
    public int getRGB() {
        return isBright() ? super.getRGB() : dark.getRGB();
    }
}
