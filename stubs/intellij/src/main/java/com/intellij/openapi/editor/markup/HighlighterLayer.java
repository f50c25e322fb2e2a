/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor.markup;

/** Paint layers of editor highlighters. */
public final class HighlighterLayer {

    /** The text selection's layer. */
    public static final int SELECTION = 6000;

    private HighlighterLayer() {
    }
}
