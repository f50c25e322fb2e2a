/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor.markup;

/** A tinted editor line, optionally with a gutter icon. */
public class RangeHighlighter {

    private final int line;
    private final TextAttributes attributes;
    private GutterIconRenderer gutterIconRenderer;

    public RangeHighlighter(int line, TextAttributes attributes) {
        this.line = line;
        this.attributes = attributes;
    }

    public int getLine() {
        return line;
    }

    public TextAttributes getTextAttributes() {
        return attributes;
    }

    public GutterIconRenderer getGutterIconRenderer() {
        return gutterIconRenderer;
    }

    public void setGutterIconRenderer(GutterIconRenderer renderer) {
        gutterIconRenderer = renderer;
    }
}
