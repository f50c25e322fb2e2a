/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/** How a highlighter paints its range. */
public class TextAttributes {

    private Color backgroundColor;

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }
}
