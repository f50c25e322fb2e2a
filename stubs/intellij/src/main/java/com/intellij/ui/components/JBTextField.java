/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.components;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

/** A text field that shows a grey hint while it is empty. */
public class JBTextField extends JTextField {

    private final StatusText emptyText = new StatusText();

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty() && !emptyText.getText().isEmpty()) {
            Insets in = getInsets();
            FontMetrics fm = g.getFontMetrics(getFont());
            g.setFont(getFont());
            g.setColor(getDisabledTextColor());
            g.drawString(emptyText.getText(), in.left,
                    in.top + (getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent());
        }
    }

    /** The hint of an empty field. */
    public final class StatusText {

        private String text = "";

        public String getText() {
            return text;
        }

        /**
         * IntelliJ's StatusText also takes styled and clickable fragments; this one keeps a single
         * plain string.
         */
        public StatusText setText(String text) {
            this.text = text;
            repaint();
            return this;
        }
    }
}
