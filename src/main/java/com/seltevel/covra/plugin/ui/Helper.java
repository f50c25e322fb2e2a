/*
 * Static factories and nested component classes that build the plugin's Swing UI from AppTheme
 * fonts, color keys and icons, plus painting, layout and text-formatting helpers. The custom
 * painters draw their fills and rings on an antialiased copy of the Graphics, dispose that copy,
 * and only then let the superclass paint text and icons on top. Surface, Pill, hairline, panel and
 * line look up their colors on every paint instead of storing them, while the label factories fix
 * a color once at creation. ResponsiveGrid and the paragraph text area both watch for width
 * changes and schedule a deferred revalidate, so their preferred heights follow the width that
 * ScrollablePanel takes from the scroll viewport.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.fields.ExtendableTextComponent;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.intellij.util.ui.JBUI;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Collection of factories and shared styling helpers for the Covra tool
 * window: themed labels, buttons, surfaces, hairline separators, painting
 * and formatting utilities.
 */
public class Helper {

    /** Fixed US locale formatter so numbers never vary by host locale. */
    private static final NumberFormat NUMBER = NumberFormat.getIntegerInstance(Locale.US);

    /**
     * No instances are created; every member is static or a static nested class.
     */
    private Helper() {
    }

    // --- Typography & text -------------------------------------------------

    /** Themed label with an explicit font and color key. */
    public static JLabel label(String text, Font font, String colorKey) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        // The color is resolved once here, so the label keeps it until the caller sets another
        // foreground.
        label.setForeground(AppTheme.color(colorKey));
        return label;
    }

    /** Large semibold heading used for page and card titles. */
    public static JLabel title(String text) {
        return label(text, AppTheme.semibold(22f), "Covra.text");
    }

    /** Section heading (smaller, semibold). */
    public static JLabel heading(String text) {
        return label(text, AppTheme.semibold(15f), "Covra.text");
    }

    /** Secondary/descriptive text. */
    public static JLabel secondary(String text) {
        return label(text, AppTheme.font(13f), "Covra.textSecondary");
    }

    /** Muted caption text. */
    public static JLabel muted(String text) {
        return label(text, AppTheme.font(12f), "Covra.textMuted");
    }

    /** Small uppercase caption used to label form fields or groups. */
    public static JLabel caption(String text) {
        // Locale.ROOT keeps the upper-casing independent of the host locale, for example with the
        // Turkish dotted and dotless i.
        return label(text.toUpperCase(Locale.ROOT), AppTheme.semibold(11f), "Covra.textMuted");
    }

    // --- Buttons -----------------------------------------------------------

    /** Plain focusable button with a hand cursor. */
    public static JButton createButton(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.setFocusable(true);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A null action is allowed and simply leaves the button without a listener; the other
        // button factories follow the same rule.
        if (action != null) {
            button.addActionListener(action);
        }
        return button;
    }

    /** Plain button with an optional leading icon tinted in the text color. */
    public static JButton button(String text, String icon, ActionListener action) {
        JButton button = createButton(text, action);
        if (icon != null) {
            // The icon is tinted through the AppTheme::text supplier rather than a fixed color.
            button.setIcon(AppTheme.icon(icon, 16, AppTheme::text));
        }
        button.setIconTextGap(8);
        return button;
    }

    /**
     * Primary (default/confirming) button in the Darcula default style, with
     * an optional white leading icon.
     */
    public static JButton primaryButton(String text, String icon, ActionListener action) {
        JButton button = createButton(text, action);
        if (icon != null) {
            // The icon is always white here, unlike button(), which uses the theme text color.
            button.setIcon(AppTheme.icon(icon, 16, () -> JBColor.WHITE));
        }
        button.setIconTextGap(8);
        // This client property tells DarculaButtonUI to paint the button in its default (primary)
        // style.
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, Boolean.TRUE);
        return button;
    }

    /**
     * Square icon-only button with a hover background. The icon is muted at
     * rest and brightens on hover.
     */
    public static JButton iconButton(String icon, String tooltip, ActionListener action) {
        // There is no text, and the icon is passed twice: a muted one as the base and a
        // text-colored one as the rollover that FlatButton.getIcon swaps in while hovered.
        FlatButton button = new FlatButton(null, AppTheme.icon(icon, 18, AppTheme::textSecondary),
                AppTheme.icon(icon, 18, AppTheme::text));
        if (action != null) {
            button.addActionListener(action);
        }
        button.setToolTipText(tooltip);
        // The tooltip also becomes the accessible name, since the button has no visible text for
        // screen readers.
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.setBorder(JBUI.Borders.empty(6));
        return button;
    }

    /** Flat toolbar button with text, an optional icon and a tooltip. */
    public static JButton toolbarButton(String text, String icon, String tooltip, ActionListener action) {
        // No rollover icon is given, so on hover only the background changes and the icon stays
        // secondary-colored.
        FlatButton button = new FlatButton(text,
                icon == null ? null : AppTheme.icon(icon, 16, AppTheme::textSecondary), null);
        if (action != null) {
            button.addActionListener(action);
        }
        button.setIconTextGap(JBUI.scale(6));
        button.setToolTipText(tooltip);
        button.setForeground(AppTheme.textSecondary());
        button.setBorder(JBUI.Borders.empty(5, 8, 5, 10));
        return button;
    }

    /**
     * Borderless button that paints a rounded hover/pressed background and a
     * focus ring, optionally swapping to a rollover icon.
     */
    public static class FlatButton extends JButton {
        /**
         * This may be null, in which case getIcon always returns the base icon.
         */
        private final Icon rollover;

        public FlatButton(String text, Icon icon, Icon rollover) {
            super(text, icon);
            this.rollover = rollover;
            // The default content fill, border and focus painting are switched off so that
            // paintComponent alone draws the background; the superclass then paints only icon and
            // text.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            // Rollover must be enabled for the model to report hover, which both the hover fill
            // and the icon swap depend on.
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFont(AppTheme.font(13f));
        }

        @Override
        public Icon getIcon() {
            // The rollover icon is used only when one was given and the model reports hover.
            return rollover != null && getModel().isRollover() ? rollover : super.getIcon();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Helper.antialiased(g);
            ButtonModel m = getModel();
            // Pressed takes priority and uses the stronger border color; hover and focus share the
            // lighter hover fill.
            if (m.isPressed() || m.isRollover() || isFocusOwner()) {
                g2.setColor(m.isPressed() ? AppTheme.borderStrong() : AppTheme.surfaceHover());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(),
                        JBUI.scale(8), JBUI.scale(8));
            }
            if (isFocusOwner()) {
                // The ring is drawn at width-1 and height-1 so the 1 px outline stays inside the
                // component bounds.
                g2.setColor(AppTheme.withAlpha(AppTheme.accent(), 150));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1,
                        JBUI.scale(8), JBUI.scale(8));
            }
            // The antialiased copy is disposed before super paints with the original g, so its
            // hints do not leak into the label painting.
            g2.dispose();
            super.paintComponent(g);
        }
    }

    // --- Segmented control -------------------------------------------------

    /** A single segment of {@link #segmented}. */
    public static class SegmentButton extends JToggleButton {
        public SegmentButton(String text) {
            super(text);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFont(AppTheme.font(13f));
            setBorder(JBUI.Borders.empty(4, 12));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Helper.antialiased(g);
            if (isSelected()) {
                // The selected fill wins over hover; the hover fill is drawn only for unselected
                // segments.
                g2.setColor(AppTheme.color("Covra.segmentSelected"));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), JBUI.scale(8), JBUI.scale(8));
            } else if (getModel().isRollover()) {
                g2.setColor(AppTheme.surfaceHover());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), JBUI.scale(8), JBUI.scale(8));
            }
            if (isFocusOwner()) {
                g2.setColor(AppTheme.withAlpha(AppTheme.accent(), 150));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, JBUI.scale(8), JBUI.scale(8));
            }
            g2.dispose();
            // The text color is chosen on each paint from the selection state, so no separate
            // selection listener is needed to restyle the segment.
            setForeground(isSelected() ? AppTheme.text() : AppTheme.textSecondary());
            super.paintComponent(g);
        }
    }

    /**
     * Segmented control: a surface-tinted track holding toggle segments. The
     * selected segment is filled with the theme's segment-selected color; the
     * whole control sits on {@code Covra.surfaceAlt} so it reads against the
     * card background.
     */
    public static JPanel segmented(JToggleButton... segments) {
        // A single GridLayout row with one column per segment gives all segments equal width, with
        // a scaled 2 px gap between them and a track corner arc of 10.
        JPanel track = new Surface(new GridLayout(1, segments.length, JBUI.scale(2), 0),
                "Covra.surfaceAlt", 10);
        // The 2 px inset keeps the selected segment's fill inside the track's rounded edge.
        track.setBorder(JBUI.Borders.empty(2));
        // The ButtonGroup makes selection exclusive; nothing is selected unless the caller
        // selected a segment, and adding a second pre-selected segment clears the later one.
        ButtonGroup group = new ButtonGroup();
        for (JToggleButton segment : segments) {
            group.add(segment);
            track.add(segment);
        }
        return track;
    }

    // --- Fields ------------------------------------------------------------

    public static JBTextField textField(String emptyText) {
        JBTextField field = new JBTextField();
        // The empty text is shown as a placeholder only while the field has no content.
        field.getEmptyText().setText(emptyText);
        return field;
    }

    public static ExtendableTextField iconField(String emptyText,
                                                String leadingIcon,
                                                boolean clearButton) {
        ExtendableTextField field = new ExtendableTextField();
        field.getEmptyText().setText(emptyText);
        // The leading icon name is resolved through AppTheme at 16 px with the muted tint.
        Icon leading = AppTheme.icon(leadingIcon, 16, AppTheme::textMuted);
        field.addExtension(new ExtendableTextComponent.Extension() {
            @Override
            public Icon getIcon(boolean hovered) {
                // The same icon is returned whether or not the pointer hovers it.
                return leading;
            }

            @Override
            public boolean isIconBeforeText() {
                // Returning true places the icon on the leading side, before the text.
                return true;
            }
        });
        if (clearButton) {
            // The clear extension empties the field through setText, so document listeners see the
            // change just as they would for typing.
            field.addExtension(ExtendableTextComponent.Extension.create(
                    AllIcons.Actions.Close,
                    AllIcons.Actions.CloseHovered,
                    "Clear",
                    () -> field.setText("")));
        }
        return field;
    }

    public static ExtendableTextField searchField(String emptyText) {
        // A search field is an icon field with the "search" icon and a clear button.
        return iconField(emptyText, "search", true);
    }

    public static void setError(JComponent field, boolean error) {
        // Setting "JComponent.outline" to "error" asks the IntelliJ look and feel to draw an error
        // outline, and null removes it.
        field.putClientProperty("JComponent.outline", error ? "error" : null);
        // The repaint makes the outline change visible at once.
        field.repaint();
    }

    // --- Surfaces & containers --------------------------------------------

    /**
     * Rounded surface container (card-like). Paints the theme surface fill plus
     * a hairline border so it reads as a separated block.
     */
    public static class Surface extends JPanel {
        /**
         * This is a theme color key resolved on every paint, not a stored color.
         */
        private final String backgroundKey;
        private final int arc;
        /**
         * Borders are on by default; setBordered(false) drops the outline but keeps the fill.
         */
        private boolean bordered = true;
        private boolean hover;

        public Surface(LayoutManager layout, String backgroundKey, int arc) {
            super(layout);
            this.backgroundKey = backgroundKey;
            this.arc = arc;
            setOpaque(false);
        }

        public Surface(LayoutManager layout) {
            // By default a Surface uses the Covra.surface key with a corner arc of 14.
            this(layout, "Covra.surface", 14);
        }

        /**
         * Returning this lets the call be chained straight after construction.
         */
        public Surface setBordered(boolean bordered) {
            this.bordered = bordered;
            return this;
        }

        /** Toggles a brighter hover treatment (lighter fill + stronger border). */
        public void setHover(boolean hover) {
            // The repaint happens only when the hover state actually changes, so repeated
            // mouse-move calls cost nothing.
            if (this.hover != hover) {
                this.hover = hover;
                repaint();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = antialiased(g);
            // The shape is offset by 0.5 and shrunk by 1 so that a 1 px stroke centered on its
            // outline falls on whole pixels inside the bounds.
            RoundRectangle2D shape = new RoundRectangle2D.Float(
                    0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, arc, arc);
            g2.setColor(hover ? AppTheme.surfaceHover() : AppTheme.color(backgroundKey));
            g2.fill(shape);
            if (bordered) {
                g2.setColor(hover ? AppTheme.borderStrong() : AppTheme.border());
                g2.draw(shape);
            }
            g2.dispose();
            // Because the panel is non-opaque, super does not fill a rectangle over the rounded
            // shape; it only runs the normal paint path for its children.
            super.paintComponent(g);
        }
    }

    /** Opaque panel filled with a theme color key (flat, no rounding). */
    public static JPanel panel(LayoutManager layout, String backgroundKey) {
        // This override replaces the UI background painting with a flat fill whose color is looked
        // up from the key each time.
        JPanel panel = new JPanel(layout) {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(AppTheme.color(backgroundKey));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // Opaque tells Swing this panel covers its whole bounds, so nothing behind it needs
        // repainting.
        panel.setOpaque(true);
        return panel;
    }

    public static JPanel transparent(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    // --- Scroll & dividers -------------------------------------------------

    /**
     * Borderless, transparent vertical scroll pane with no horizontal
     * scrollbar and a 16 px unit increment.
     */
    public static JScrollPane createStyledScrollPane() {
        JScrollPane scrollPane = new JBScrollPane();
        scrollPane.setBorder(JBUI.Borders.empty());
        scrollPane.setViewportBorder(null);
        // Both the pane and its viewport are made non-opaque so the parent's background shows
        // through.
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        // With horizontal scrolling disabled, a view wider than the viewport is clipped unless it
        // tracks the viewport width as ScrollablePanel does.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        return scrollPane;
    }

    /** Wrap a component in a styled, single-view scroll pane. */
    public static JScrollPane scroll(Component view) {
        JScrollPane scrollPane = createStyledScrollPane();
        // The view fills the whole viewport; no row or column headers are set.
        scrollPane.setViewportView(view);
        return scrollPane;
    }

    /** A 1-px hairline separator colored with the theme border color. */
    public static JComponent hairline(boolean vertical) {
        JComponent rule = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(AppTheme.border());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // The preferred size is 1x1, and the maximum is unbounded only along the rule's length, so
        // a BoxLayout stretches it along one axis while keeping it 1 px thick.
        rule.setPreferredSize(new Dimension(1, 1));
        rule.setMaximumSize(vertical ? new Dimension(1, Integer.MAX_VALUE)
                : new Dimension(Integer.MAX_VALUE, 1));
        return rule;
    }

    // --- Pills & chips -----------------------------------------------------

    /** Rounded status badge with theme-driven colors that re-resolve on change. */
    public static class Pill extends JComponent {
        /**
         * The text must be non-null, since both getPreferredSize and setText use it directly.
         */
        private String text;
        /**
         * The fg, bg and dot suppliers are called on every paint, so the pill follows whatever
         * colors they return at that moment.
         */
        private Supplier<Color> fg;
        private Supplier<Color> bg;
        private Supplier<Color> dot;
        private Icon icon;

        /**
         * The dot and icon start unset and are added through withDot or withIcon.
         */
        public Pill(String text, Supplier<Color> fg, Supplier<Color> bg) {
            this.text = text;
            this.fg = fg;
            this.bg = bg;
            setFont(AppTheme.semibold(11.5f));
        }

        public Pill withDot(Supplier<Color> dotColor) {
            this.dot = dotColor;
            // The revalidate is needed because a dot adds 12 px to the preferred width.
            revalidate();
            return this;
        }

        public Pill withIcon(Icon icon) {
            this.icon = icon;
            revalidate();
            return this;
        }

        public void setText(String text) {
            // The equals check skips relayout and repaint when the text is unchanged.
            if (!text.equals(this.text)) {
                this.text = text;
                revalidate();
                repaint();
            }
        }

        /** Replace the color suppliers and repaint. */
        public void setColors(Supplier<Color> fg, Supplier<Color> bg, Supplier<Color> dot) {
            this.fg = fg;
            this.bg = bg;
            this.dot = dot;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // The width is the text plus 18 px of padding, plus 12 for a dot and the icon width
            // plus 5 for an icon; for example, 40 px of text with a dot and a 16 px icon gives
            // 40+18+12+21 = 91.
            int width = fm.stringWidth(text) + 18
                    + (dot != null ? 12 : 0)
                    + (icon != null ? icon.getIconWidth() + 5 : 0);
            // The height is at least 22 px, or the font height plus 6 if that is larger.
            return new Dimension(width, Math.max(22, fm.getHeight() + 6));
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize(); // don't stretch inside a BoxLayout row
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = antialiased(g);
            // The pill is always drawn at its preferred height and centered vertically; in a 30 px
            // tall component with h = 22, y0 is 4.
            int h = getPreferredSize().height;
            int y0 = (getHeight() - h) / 2;
            g2.setColor(bg.get());
            // Using the height as the arc gives fully rounded ends.
            g2.fillRoundRect(0, y0, getWidth(), h, h, h);
            // The start x of 9 is half of the 18 px horizontal padding reserved in
            // getPreferredSize.
            int x = 9;
            if (dot != null) {
                g2.setColor(dot.get());
                g2.fillOval(x, y0 + h / 2 - 3, 7, 7);
                // Advancing by 12 matches the 12 px reserved for the 7 px dot and its gap.
                x += 12;
            }
            if (icon != null) {
                icon.paintIcon(this, g2, x, y0 + (h - icon.getIconHeight()) / 2);
                x += icon.getIconWidth() + 5;
            }
            g2.setFont(getFont());
            g2.setColor(fg.get());
            FontMetrics fm = g2.getFontMetrics();
            // The text box is centered in the pill, and adding the ascent converts its top into
            // the baseline drawString expects.
            g2.drawString(text, x, y0 + (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    // --- Layouts -----------------------------------------------------------

    /**
     * Equal-width / equal-height grid that wraps cards responsively: it picks
     * the largest column count whose cells still satisfy
     * {@code minCellWidth + gap} (at most one column per component), so cards
     * stack when the window gets narrow. All cells share the tallest preferred
     * height.
     */
    public static class ResponsiveGrid implements LayoutManager {
        private final int minCellWidth;
        private final int gap;
        /**
         * Starting at -1 guarantees that the first layout schedules a revalidate.
         */
        private int lastWidth = -1;

        public ResponsiveGrid(int minCellWidth, int gap) {
            this.minCellWidth = minCellWidth;
            this.gap = gap;
        }

        private int columns(Container parent, int width) {
            int n = parent.getComponentCount();
            // An empty parent reports one column, so the callers that divide by cols never divide
            // by zero.
            if (n == 0) {
                return 1;
            }
            // Adding one gap to the width accounts for n cells needing only n-1 gaps; for example,
            // width 700, minimum 200 and gap 16 give 716/216 = 3 columns.
            int cols = Math.max(1, (width + gap) / (minCellWidth + gap));
            // The count is capped at the number of components, so two cards in that 700 px width
            // get two wider columns instead of three.
            return Math.min(cols, n);
        }

        private int rowHeight(Container parent) {
            int h = 0;
            for (Component c : parent.getComponents()) {
                h = Math.max(h, c.getPreferredSize().height);
            }
            // The result is 0 when there are no components.
            return h;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            // Before the parent has a size, the width needed for three columns is assumed.
            int width = parent.getWidth() > 0
                    ? parent.getWidth() - in.left - in.right
                    : minCellWidth * 3 + gap * 2;
            int cols = columns(parent, width);
            // This is a ceiling division: 5 components in 3 columns need 2 rows.
            int rows = (parent.getComponentCount() + cols - 1) / cols;
            // For example, 2 rows of height 120 with a gap of 16 give 256.
            int h = rows * rowHeight(parent) + Math.max(0, rows - 1) * gap;
            // The preferred width is only one cell wide so the grid may shrink down to a single
            // column; the column count shows up only in the height.
            return new Dimension(minCellWidth + in.left + in.right, h + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(minCellWidth, 0);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int width = parent.getWidth() - in.left - in.right;
            // Width changed: revalidate so the preferred height follows the new column count
            if (width != lastWidth) {
                lastWidth = width;
                // The revalidate is deferred because revalidating inside layout would re-enter it;
                // once it runs, the width equals lastWidth, so no further revalidate is queued
                // until the width changes again.
                SwingUtilities.invokeLater(parent::revalidate);
            }
            int cols = columns(parent, width);
            // For example, width 700, 3 columns and gap 16 give (700-32)/3 = 222; the pixels lost
            // to integer division stay as slack on the right.
            int cellW = (width - (cols - 1) * gap) / cols;
            int rowH = rowHeight(parent);
            for (int i = 0; i < parent.getComponentCount(); i++) {
                // Components are placed row-major, filling each row left to right.
                int r = i / cols;
                int c = i % cols;
                parent.getComponent(i).setBounds(
                        in.left + c * (cellW + gap),
                        in.top + r * (rowH + gap),
                        cellW, rowH);
            }
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }
    }

    /**
     * Panel meant to live inside an {@link #scroll}: width always tracks the
     * viewport (so it never gets cut on the right) and vertical scrolling uses
     * a 16 px unit increment.
     */
    public static class ScrollablePanel extends JPanel implements Scrollable {
        public ScrollablePanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Each unit step is 16 px in either orientation.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step leaves 32 px of the previous view visible, and is never less than 16; a
            // 400 px high view scrolls 368.
            return Math.max(16, visibleRect.height - 32);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width forces the panel to the viewport's width, so its layout
            // wraps and nothing needs horizontal scrolling.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The height follows the preferred size, so a taller panel scrolls vertically.
            return false;
        }
    }

    // --- Text blocks -------------------------------------------------------

    /**
     * Wrapping, transparent, read-only paragraph. It revalidates whenever its
     * width changes so the wrapped preferred height is recomputed for the new
     * width.
     */
    public static JTextArea paragraph(String text, Font font, String colorKey) {
        JTextArea area = new JTextArea(text) {
            // Starting at -1 makes the first setBounds schedule a revalidate.
            private int lastWidth = -1;

            @Override
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                // A wrapped JTextArea's preferred height depends on its width, so a deferred
                // revalidate after a width change lets the parent query the new height; with the
                // same width again, nothing is scheduled, which prevents a loop.
                if (width != lastWidth) {
                    lastWidth = width;
                    SwingUtilities.invokeLater(this::revalidate);
                }
            }
        };
        area.setFont(font);
        area.setLineWrap(true);
        // Lines wrap at word boundaries rather than mid-word.
        area.setWrapStyleWord(true);
        area.setEditable(false);
        // Keeping it non-focusable means keyboard traversal skips this read-only text.
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBorder(null);
        area.setForeground(AppTheme.color(colorKey));
        area.setMargin(JBUI.emptyInsets());
        // The left alignment matches what stack applies to its children, so paragraphs line up
        // with the other rows.
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        return area;
    }

    // --- Composition -------------------------------------------------------

    /**
     * Vertical stack: children are added top-to-bottom, each left-aligned,
     * separated by a fixed gap.
     */
    public static JPanel stack(int gap, Component... children) {
        // The BoxLayout is set after construction because it needs the panel itself as its target.
        JPanel panel = transparent(null);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (int i = 0; i < children.length; i++) {
            // Struts go only between children, never before the first, and a gap of zero or less
            // adds none.
            if (i > 0 && gap > 0) {
                panel.add(Box.createVerticalStrut(gap));
            }
            // Only JComponents are left-aligned; a plain AWT Component keeps its own alignment.
            if (children[i] instanceof JComponent jc) {
                jc.setAlignmentX(Component.LEFT_ALIGNMENT);
            }
            panel.add(children[i]);
        }
        return panel;
    }

    /**
     * Header of a sidebar view: its icon and title over a one-line description, and an optional
     * summary on the right.
     */
    public static JPanel viewHeader(String title, String icon, String description, Component summary) {
        JPanel header = transparent(new BorderLayout(16, 0));
        header.setBorder(padding(26, 30, 16, 30));
        JLabel label = title(title);
        // The title label carries a 24 px icon tinted with the accent color.
        label.setIcon(AppTheme.icon(icon, 24, AppTheme::accent));
        label.setIconTextGap(12);
        // The title and description share the center, while the summary on the east keeps its
        // preferred width with a 16 px gap.
        header.add(stack(4, label, secondary(description)), BorderLayout.CENTER);
        if (summary != null) {
            header.add(summary, BorderLayout.EAST);
        }
        return header;
    }

    /** Theme-colored line border with the given thickness on each edge. */
    public static Border line(int top, int left, int bottom, int right) {
        return new AbstractBorder() {
            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                // The color is looked up on each paint, and only edges with a thickness above zero
                // are filled.
                g.setColor(AppTheme.border());
                if (top > 0) {
                    g.fillRect(x, y, width, top);
                }
                if (bottom > 0) {
                    g.fillRect(x, y + height - bottom, width, bottom);
                }
                if (left > 0) {
                    g.fillRect(x, y, left, height);
                }
                if (right > 0) {
                    g.fillRect(x + width - right, y, right, height);
                }
            }

            @Override
            public Insets getBorderInsets(Component c) {
                // The insets equal the line thicknesses, so the component's content is laid out
                // clear of the lines.
                return new Insets(top, left, bottom, right);
            }
        };
    }

    /** Line border plus inner padding — a card-like edge without a fill. */
    public static Border line(int top, int left, int bottom, int right,
                               int padTop, int padLeft, int padBottom, int padRight) {
        // The line is the outer border and the padding sits inside it, between the line and the
        // content.
        return BorderFactory.createCompoundBorder(
                line(top, left, bottom, right),
                padding(padTop, padLeft, padBottom, padRight));
    }

    /** HiDPI-aware empty border helper. */
    public static EmptyBorder padding(int top, int left, int bottom, int right) {
        // JBUI.Borders.empty scales the values for the current HiDPI setting.
        return JBUI.Borders.empty(top, left, bottom, right);
    }

    // --- Painting helpers --------------------------------------------------

    /** Create an antialiased copy of {@code g} for vector shape painting. */
    public static Graphics2D antialiased(Graphics g) {
        // create() returns a separate Graphics, so these hints do not affect the caller's g; the
        // caller must dispose the copy, as every painter in this class does.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g2;
    }

    /** Paint a progress ring: a full background track plus a clockwise sweep from the top. */
    public static void paintRing(Graphics2D g2, double x, double y, double size,
                                  double percent, Color color, float stroke) {
        // The stroke is centered on the arc path, so an inset of half the stroke keeps the ring
        // inside the size box; with size 40 and stroke 4, the arc box starts 2 px in and is 36 px
        // across.
        double inset = stroke / 2d;
        Arc2D.Double track = new Arc2D.Double(x + inset, y + inset,
                size - stroke, size - stroke, 0d, 360d, Arc2D.OPEN);
        // The stroke and color set here stay on g2 after the call returns.
        g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(AppTheme.uncovered());
        g2.draw(track);

        // A percent of zero or less draws only the background track.
        if (percent > 0) {
            // Java2D measures positive angles counter-clockwise, so a start of 90 degrees is the
            // top and a negative extent sweeps clockwise; 25% gives -90, ending at 3 o'clock, and
            // values above 100 are capped at a full circle.
            double extent = -360d * Math.min(100, percent) / 100d;
            g2.setColor(color);
            g2.draw(new Arc2D.Double(x + inset, y + inset, size - stroke, size - stroke,
                    90d, extent, Arc2D.OPEN));
        }
    }

    /** Paint a rounded horizontal progress bar. */
    public static void paintBar(Graphics2D g2, int x, int y, int width, int height,
                                double percent, Color color) {
        g2.setColor(AppTheme.uncovered());
        // The arc equals the height, so the bar has fully rounded ends.
        g2.fillRoundRect(x, y, width, height, height, height);
        // The percent is capped at 100; for example, width 200 at 37.5% gives 75 px.
        int w = (int) Math.round(width * Math.min(100, percent) / 100d);
        if (w > 0) {
            g2.setColor(color);
            // The fill is at least as wide as it is tall so its rounded ends stay intact; 3 px of
            // fill on an 8 px bar is drawn 8 px wide, which slightly overstates tiny values.
            g2.fillRoundRect(x, y, Math.max(w, height), height, height, height);
        }
    }

    /** Paints text truncated to fit, returns the drawn width. */
    public static int drawTruncated(Graphics2D g2, String text, int x, int y, int maxWidth) {
        FontMetrics fm = g2.getFontMetrics();
        String s = truncate(fm, text, maxWidth);
        g2.drawString(s, x, y);
        // The width of the text actually drawn is returned so callers can place following content
        // right after it.
        return fm.stringWidth(s);
    }

    public static String truncate(FontMetrics fm, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        // Text that already fits is returned unchanged, without an ellipsis.
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "\u2026";
        // The ellipsis width is reserved first, so the kept prefix plus the ellipsis fits in
        // maxWidth.
        int w = maxWidth - fm.stringWidth(ellipsis);
        int end = text.length();
        // Characters are removed from the end one at a time until the prefix fits; if maxWidth is
        // narrower than the ellipsis itself, end reaches 0 and only the ellipsis is returned.
        while (end > 0 && fm.stringWidth(text.substring(0, end)) > w) {
            end--;
        }
        return text.substring(0, Math.max(0, end)) + ellipsis;
    }

    // --- Formatting --------------------------------------------------------

    public static String number(long value) {
        // The US integer format groups thousands with commas: 1234567 becomes "1,234,567".
        return NUMBER.format(value);
    }

    /**
     * Percentage formatted so a real 0% never reads as non-zero: nothing
     * covered shows {@code 0%}, and any value below 0.1% shows {@code <0.1%}
     * instead of rounding display to 0.0%.
     */
    public static String percent(double value) {
        // Values in the open interval (0, 0.1) show "<0.1%"; for example, 0.05 gives "<0.1%".
        if (value > 0 && value < 0.1) {
            return "<0.1%";
        }
        // An exact 0 shows "0%", values from 99.95 up show whole numbers such as "100%" instead of
        // "100.0%", and everything else gets one decimal, so 42.345 gives "42.3%".
        return (value >= 99.95 || value == 0)
                ? String.format(Locale.US, "%.0f%%", value)
                : String.format(Locale.US, "%.1f%%", value);
    }

    /** Elapsed time as {@code mm:ss} or {@code h:mm:ss}. */
    public static String duration(long millis) {
        // Negative input is clamped to 0 and milliseconds are truncated; 65,000 ms gives "01:05"
        // and 3,725,000 ms gives "1:02:05".
        long s = Math.max(0, millis / 1000);
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** Relative "ago" formatter for timestamps. */
    public static String ago(long instantMillis) {
        // A timestamp in the future clamps to 0 and reads "just now"; the result depends on the
        // system clock at call time.
        long s = Math.max(0, (System.currentTimeMillis() - instantMillis) / 1000);
        if (s < 5) {
            return "just now";
        }
        if (s < 60) {
            return s + "s ago";
        }
        if (s < 3600) {
            return (s / 60) + "m ago";
        }
        if (s < 86400) {
            return (s / 3600) + "h ago";
        }
        // Each unit is truncated, so 90,000 seconds reads "1d ago" and 3,599 seconds reads "59m
        // ago".
        return (s / 86400) + "d ago";
    }
}
