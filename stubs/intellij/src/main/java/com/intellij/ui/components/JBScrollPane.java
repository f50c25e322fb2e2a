/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.components;

import javax.swing.JScrollPane;

/** A scroll pane. */
public class JBScrollPane extends JScrollPane {
}
