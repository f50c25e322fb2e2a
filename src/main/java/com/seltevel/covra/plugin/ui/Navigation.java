/*
 * Builds the sidebar in a fixed order: the session views, an optional source entry, then one Item
 * per metric in Constants.METRICS. All entries are kept by id in an insertion-ordered map.
 * Clicking an item calls selectItem, which records the id in the shared selected field, repaints
 * every item so the old highlight clears, and passes the id to onSelect; code can call selectItem
 * too. setBadge and setOverall are the only ways the badges and the bottom ring with its text
 * change after construction.
 */
package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.utils.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The session sidebar: the overview, the transition graph, the source browser (only when
 * sources were decompiled) and one entry per coverage metric with its percentage as a badge.
 * The overall statement coverage sits at the bottom.
 */
public class Navigation extends JPanel {

    private final Consumer<String> onSelect;
    /**
     * Maps each view id to its entry; the same ids key the badges and name the icons.
     */
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final OverallRing ring = new OverallRing();
    private final JLabel overallText = Helper.label(" ", AppTheme.semibold(13f), "Covra.text");
    private final JLabel overallSub = Helper.muted(" ");
    /**
     * Id of the highlighted entry, read by every Item when it paints.
     */
    private String selected;

    public Navigation(Consumer<String> onSelect, boolean source) {
        super(new BorderLayout());
        this.onSelect = onSelect;
        setBorder(Helper.line(0, 0, 0, 1, 14, 10, 12, 10));
        // The width is fixed at 220; a height of 0 leaves the vertical size to the parent layout.
        setPreferredSize(new Dimension(220, 0));

        JPanel list = Helper.stack(0);
        list.add(caption("Session"));
        addItem(list, "dashboard", "Overview", null);
        addItem(list, "graph", "Transition graph", null);
        if (source) addItem(list, "source", "Source code", null);
        list.add(caption("Coverage"));
        for (String metric : Constants.METRICS) {
            // Metric entries get a colour supplier so their icon takes the metric's colour; the
            // other entries pass null and fall back to the secondary text colour in Item.
            addItem(list, metric, AppTheme.metricLabel(metric), () -> AppTheme.metricColor(metric));
        }
        add(list, BorderLayout.NORTH);

        JPanel overall = Helper.transparent(new BorderLayout(10, 0));
        overall.setBorder(Helper.line(1, 0, 0, 0, 12, 4, 0, 0));
        overall.add(ring, BorderLayout.WEST);
        overall.add(Helper.stack(2, overallText, overallSub), BorderLayout.CENTER);
        add(overall, BorderLayout.SOUTH);
    }

    private static JComponent caption(String text) {
        JLabel l = Helper.caption(text);
        l.setBorder(Helper.padding(10, 10, 4, 0));
        // Captions and items share LEFT_ALIGNMENT so the stack lines them up on one edge.
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private void addItem(JPanel list, String id, String label, Supplier<Color> tint) {
        Item item = new Item(id, label, tint);
        item.setAlignmentX(LEFT_ALIGNMENT);
        items.put(id, item);
        list.add(item);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(AppTheme.sidebar());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Marks {@code id} as the current view and tells the listener to show it. */
    public void selectItem(String id) {
        selected = id;
        // Every item is repainted because the previously selected one is not tracked separately.
        for (Item item : items.values()) item.repaint();
        // The listener is told even when id is already selected; there is no check for a repeat.
        onSelect.accept(id);
    }

    /** The badge on the right of a metric's entry, such as its percentage. */
    public void setBadge(String id, String text) {
        Item item = items.get(id);
        // Ids with no entry are ignored, so callers may pass ids such as "source" when that entry
        // was not built.
        if (item != null) item.badge.setText(text);
    }

    /** The overall figure under the list: a ring for {@code percent} and a detail line. */
    public void setOverall(double percent, String detail) {
        // The ring reads percent when it paints, so the value is set before the repaint request.
        ring.percent = percent;
        ring.repaint();
        overallText.setText(Helper.percent(percent) + " overall");
        overallSub.setText(detail);
        overallSub.setToolTipText(detail);
    }

    /** One sidebar entry: icon, label and badge, highlighted when selected or hovered. */
    private final class Item extends JPanel {
        private final String id;
        private final JLabel badge = Helper.muted("");
        private boolean hover;

        Item(String id, String label, Supplier<Color> tint) {
            super(new BorderLayout(8, 0));
            this.id = id;
            setOpaque(false);
            setBorder(Helper.padding(6, 10, 6, 10));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Unbounded width with a 32-pixel cap lets the stack stretch entries across without
            // growing them vertically.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            JLabel text = Helper.label(label, AppTheme.font(13f), "Covra.text");
            // The view id is also the icon name, as the metric keys are for the cards.
            text.setIcon(AppTheme.icon(id, 16, tint != null ? tint : AppTheme::textSecondary));
            text.setIconTextGap(10);
            add(text, BorderLayout.CENTER);
            add(badge, BorderLayout.EAST);
            getAccessibleContext().setAccessibleName(label);
            // A click selects through selectItem, which also notifies onSelect; enter and exit
            // only toggle the hover highlight.
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { selectItem(id); }
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Selected takes precedence over hover: a selected entry keeps the accent fill even
            // under the mouse.
            boolean current = id.equals(selected);
            if (current || hover) {
                Graphics2D g2 = Helper.antialiased(g);
                g2.setColor(current ? AppTheme.accentSoft() : AppTheme.surfaceHover());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.dispose();
            }
        }
    }

    /** The overall coverage ring. */
    private static final class OverallRing extends JComponent {
        private double percent;

        OverallRing() {
            setPreferredSize(new Dimension(36, 36));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Helper.antialiased(g);
            // A 32-pixel ring at x 2, centred vertically; at the preferred 36-pixel height, y is
            // (36 − 32) / 2 = 2.
            Helper.paintRing(g2, 2, (getHeight() - 32) / 2.0, 32, percent, AppTheme.covered(), 4.5f);
            g2.dispose();
        }
    }
}
