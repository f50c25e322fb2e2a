/*
 * Draws a toggle button as a pill-shaped track with a round knob, in place of the standard button
 * look. The constructor turns off all default painting, so paintComponent alone draws the control.
 * The preferred size also serves as the maximum size, so layouts never stretch the control.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JToggleButton;

/** The on/off switch of the setup form: a rounded track with a knob that sits right when on. */
public class ToggleSwitch extends JToggleButton {

    public ToggleSwitch(boolean selected) {
        // No text and no icon; only the initial selected state is passed on.
        super(null, null, selected);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setPreferredSize(new Dimension(JBUI.scale(34), JBUI.scale(20)));
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Helper.antialiased(g);
        int h = JBUI.scale(20);
        int w = JBUI.scale(34);
        // Centers the track vertically in whatever height the layout gives. The track always
        // starts at x 0 with the fixed scaled size, so any extra width stays empty.
        int y = (getHeight() - h) / 2;
        Color track = isSelected() ? AppTheme.accent() : AppTheme.borderStrong();
        // A disabled switch keeps its state visible, only faded.
        g2.setColor(isEnabled() ? track : AppTheme.withAlpha(track, 90));
        // An arc equal to the height makes both ends full semicircles.
        g2.fillRoundRect(0, y, w, h, h, h);
        if (isFocusOwner()) {
            g2.setColor(AppTheme.withAlpha(AppTheme.accent(), 150));
            g2.drawRoundRect(0, y, w - 1, h - 1, h, h);
        }
        int knob = h - JBUI.scale(4);
        // The knob is 4 units smaller than the track, leaving a 2-unit margin on every side.
        // Unscaled, an on switch puts it at x = 34 - 16 - 2 = 16 and an off switch at x = 2.
        int x = isSelected() ? w - knob - JBUI.scale(2) : JBUI.scale(2);
        g2.setColor(isEnabled() ? Color.WHITE : AppTheme.surfaceAlt());
        g2.fillOval(x, y + JBUI.scale(2), knob, knob);
        // The helper's graphics is disposed here and the caller's g is left alone, which suggests
        // the helper returns a separate copy.
        g2.dispose();
    }
}
