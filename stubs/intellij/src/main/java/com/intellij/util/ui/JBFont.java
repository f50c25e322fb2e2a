/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.util.ui;

import java.awt.Font;

import javax.swing.UIManager;

/** The look and feel's fonts. */
public class JBFont extends Font {

    private JBFont(Font font) {
        super(font);
    }

    public static JBFont label() {
        Font font = UIManager.getFont("Label.font");
        return new JBFont(font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 13));
    }
}
