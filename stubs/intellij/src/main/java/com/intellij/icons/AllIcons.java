/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The platform's icons; its art is not rebuilt, so each is a blank 16 px placeholder. */
public final class AllIcons {

    private AllIcons() {
    }

    private static Icon blank() {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    public static final class Actions {
        public static final Icon Close = blank();
        public static final Icon CloseHovered = blank();
    }

    public static final class General {
        public static final Icon Add = blank();
    }

    public static final class ToolbarDecorator {
        public static final Icon Export = blank();
    }
}
