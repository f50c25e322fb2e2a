/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/** The editor's colour scheme. */
public class EditorColorsManager {

    private static final EditorColorsManager INSTANCE = new EditorColorsManager();
    private final EditorColorsScheme scheme = new EditorColorsScheme();

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getGlobalScheme() {
        return scheme;
    }

    /** The editor's font and background, from the look and feel. */
    public static final class EditorColorsScheme {

        public String getEditorFontName() {
            // The font is always the logical monospaced font, while the IDE gives the editor font
            // the user chose.
            return Font.MONOSPACED;
        }

        public Color getDefaultBackground() {
            Color c = UIManager.getColor("TextArea.background");
            return c != null ? c : Color.WHITE;
        }
    }
}
