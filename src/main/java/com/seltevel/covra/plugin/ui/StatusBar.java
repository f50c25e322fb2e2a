/*
 * Lays out three labels once and lets the session update them independently through setOptions,
 * setLog and setData; nothing is read back. Each label starts as a single space so the bar has its
 * text height before the first update.
 */
package com.seltevel.covra.plugin.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** The footer of a session: the log source state on the left, the analysis options and data freshness on the right. */
public class StatusBar extends JPanel {

    private final JLabel log = Helper.label(" ", AppTheme.font(12f), "Covra.textSecondary");
    private final JLabel options = Helper.muted(" ");
    private final JLabel data = Helper.muted(" ");

    public StatusBar() {
        super(new BorderLayout(16, 0));
        // A top-only line separates the bar from the content above, with inner padding around the
        // text.
        setBorder(Helper.line(1, 0, 0, 0, 5, 14, 5, 14));
        log.setIconTextGap(6);
        add(log, BorderLayout.CENTER);
        JPanel right = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.add(options);
        right.add(Helper.label("  \u00b7  ", AppTheme.font(12f), "Covra.textMuted"));
        right.add(data);
        add(right, BorderLayout.EAST);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Fills the bar with the sidebar colour, matching the Navigation sidebar.
        g.setColor(AppTheme.sidebar());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Shows the options the session was analyzed with. */
    public void setOptions(boolean source, boolean includeLibraries, boolean fromCache) {
        // For example, source true, includeLibraries false and fromCache true give "Sources  ·
        // App code only  ·  Cached analysis".
        options.setText((source ? "Sources" : "No sources")
                + "  \u00b7  " + (includeLibraries ? "Libraries included" : "App code only")
                + "  \u00b7  " + (fromCache ? "Cached analysis" : "Fresh analysis"));
    }

    /** The log state: its text, an icon tinted to {@code color}, and a tooltip (the full path). */
    public void setLog(String text, String icon, Supplier<Color> color, String tooltip) {
        log.setText(text);
        // A new 14-pixel icon is built on each call, tinted by the given colour supplier.
        log.setIcon(AppTheme.icon(icon, 14, color));
        log.setToolTipText(tooltip);
    }

    /** The data readout: how many items are covered and when the last one arrived. */
    public void setData(String text) {
        data.setText(text);
    }
}
