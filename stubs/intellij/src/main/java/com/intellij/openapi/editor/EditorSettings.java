/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor;

import javax.swing.JTextArea;

/** What an editor shows beside its text. The stand-in has no folding, caret row, right margin or extra lines. */
public class EditorSettings {

    private final JTextArea area;
    private boolean lineNumbersShown;
    private boolean lineMarkerAreaShown;

    public EditorSettings(JTextArea area) {
        this.area = area;
    }

    public boolean isLineNumbersShown() {
        return lineNumbersShown;
    }

    public void setLineNumbersShown(boolean shown) {
        lineNumbersShown = shown;
    }

    public boolean isLineMarkerAreaShown() {
        return lineMarkerAreaShown;
    }

    /** Shows the gutter column of line icons. */
    public void setLineMarkerAreaShown(boolean shown) {
        lineMarkerAreaShown = shown;
    }

    public void setCaretRowShown(boolean shown) {
    }

    public void setUseSoftWraps(boolean use) {
        area.setLineWrap(use);
    }

    public void setFoldingOutlineShown(boolean shown) {
    }

    public void setAdditionalLinesCount(int count) {
    }

    public void setRightMarginShown(boolean shown) {
    }
}
