/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Icon scaling and tinting. */
public final class IconUtil {

    private IconUtil() {
    }

    /** The icon drawn {@code scale} times its size. */
    public static Icon scale(Icon icon, Component ancestor, float scale) {
        // Draws the icon once into a bitmap, unlike IntelliJ, which returns a scaled icon painted
        // on demand.
        return new ImageIcon(draw(icon, ancestor, scale, null));
    }

    /** The icon's shape filled with {@code color}. */
    public static Icon colorize(Icon icon, Color color) {
        return new ImageIcon(draw(icon, null, 1, color));
    }

    private static BufferedImage draw(Icon icon, Component c, float scale, Color fill) {
        int w = Math.max(1, Math.round(icon.getIconWidth() * scale));
        int h = Math.max(1, Math.round(icon.getIconHeight() * scale));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.scale(scale, scale);
        icon.paintIcon(c, g, 0, 0);
        if (fill != null) {
            g.setComposite(AlphaComposite.SrcIn);
            g.setColor(fill);
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        return image;
    }
}
