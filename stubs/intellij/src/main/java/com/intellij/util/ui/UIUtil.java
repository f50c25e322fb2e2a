/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;

/** Look and feel colours. */
public final class UIUtil {

    private UIUtil() {
    }

    public static Color getListSelectionBackground(boolean focused) {
        Color inactive = UIManager.getColor("List.selectionInactiveBackground");
        return focused || inactive == null ? UIManager.getColor("List.selectionBackground") : inactive;
    }
}
