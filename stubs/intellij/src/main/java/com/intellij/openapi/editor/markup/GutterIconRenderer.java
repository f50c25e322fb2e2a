/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor.markup;

import javax.swing.Icon;

/** An icon in the editor's gutter, with a tooltip. */
public abstract class GutterIconRenderer {

    public abstract Icon getIcon();

    public String getTooltipText() {
        return null;
    }
}
