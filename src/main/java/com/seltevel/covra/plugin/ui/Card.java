/*
 * Draws one metric as a clickable, focusable card with a background and border that reflect hover
 * and focus, an icon and label, a chip for elements covered in the last minute, an animated
 * percentage, a sparkline, absolute counts and a progress bar. update pulls the counts, the recent
 * count and the timeline from the model, then hands the percent to setValue. setValue starts a 15
 * ms Swing timer that moves the painted value 15% of the remaining gap on each tick and snaps to
 * the target once the gap is below 0.05. A mouse click, Enter or Space runs the onOpen callback,
 * and the accessible context describes the card as a push button.
 */
package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.app.utils.CoverageModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * One metric's card: a percentage that animates towards its value, a sparkline of coverage over
 * time, and how many elements were covered in the last minute. Clicking it opens the detail view.
 */
public class Card extends JComponent {

    private final String metricName;
    private final Icon icon;

    /**
     * currentValue is what paintComponent draws, and targetValue is the latest model percent; the
     * animation timer closes the gap between them.
     */
    private double currentValue = 0;
    private double targetValue = 0;
    /** Covered elements. */
    private int covered;
    /** Total elements. */
    private int total;
    /** Elements covered in the last minute. */
    private int recent;
    /** Coverage history, oldest first. */
    private List<CoverageModel.Sample> timeline = List.of();

    /**
     * Replaced by a new timer on each setValue call, so at most one timer started by setValue is
     * left running.
     */
    private Timer animationTimer;
    private boolean hover;

    public Card(String metricName, Runnable onOpen) {
        this.metricName = metricName;
        this.icon = AppTheme.icon(metricName, 18, () -> AppTheme.metricColor(metricName));

        setPreferredSize(new Dimension(240, 148));
        // Focusability is what lets the key listener receive Enter and Space and lets
        // paintComponent show the accent border through isFocusOwner.
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText(AppTheme.metricDescription(metricName) + " — click to explore");

        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { onOpen.run(); }
            @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
        });
        // Reachable from the keyboard: a card is a button.
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) onOpen.run();
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { repaint(); }
            @Override public void focusLost(FocusEvent e) { repaint(); }
        });
    }

    /** Updates the card from the model. */
    public void update(CoverageModel model) {
        covered = model.coveredCount(metricName);
        total = model.total(metricName);
        // The window is 60,000 ms, one minute; a positive result is the only thing that makes the
        // chip appear.
        recent = model.coveredSince(metricName, 60_000L);
        // The timeline is stored as returned and read only by paintSparkline, which needs at least
        // two samples.
        timeline = model.timeline();
        setValue(model.percent(metricName));
    }

    public void setValue(double value) {
        targetValue = value;
        // Stopping the old timer keeps two timers from moving currentValue at once; the new
        // animation starts from the value currently shown, not from zero.
        if (animationTimer != null && animationTimer.isRunning()) animationTimer.stop();
        animationTimer = new Timer(15, e -> {
            double diff = targetValue - currentValue;
            // The gap shrinks by a factor of 0.85 per tick; going from 0 to 50, the ticks give
            // 7.5, then 13.875, and so on, and after about 44 ticks (roughly 0.66 s) the gap is
            // under 0.05, so the value snaps and the timer stops.
            if (Math.abs(diff) < 0.05) {
                currentValue = targetValue;
                ((Timer) e.getSource()).stop();
            } else {
                currentValue += diff * 0.15;
            }
            repaint();
        });
        animationTimer.start();
    }

    @Override public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            // Created once on first request, but the name is rebuilt on each call; it uses
            // targetValue, so a screen reader hears the final value rather than a frame of the
            // animation.
            accessibleContext = new AccessibleJComponent() {
                @Override public AccessibleRole getAccessibleRole() {
                    return AccessibleRole.PUSH_BUTTON;
                }
                @Override public String getAccessibleName() {
                    return AppTheme.metricLabel(metricName) + ": "
                            + Helper.percent(targetValue) + " covered, "
                            + covered + " of " + total;
                }
            };
        }
        return accessibleContext;
    }

    @Override protected void paintComponent(Graphics g) {
        Graphics2D g2 = Helper.antialiased(g);
        int w = getWidth();
        int h = getHeight();

        g2.setColor(hover ? AppTheme.surfaceHover() : AppTheme.surface());
        // Using w - 1 and h - 1 keeps the rounded outline inside the component bounds.
        g2.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);
        // Focus takes precedence over hover: focus gives the accent border, hover alone gives the
        // strong border, and otherwise the plain border is used.
        g2.setColor(isFocusOwner() ? AppTheme.accent() : hover ? AppTheme.borderStrong() : AppTheme.border());
        g2.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
        int pad = 18;

        // Icon and label.
        icon.paintIcon(this, g2, pad, pad - 1);
        g2.setFont(AppTheme.semibold(13f));
        g2.setColor(AppTheme.textSecondary());
        FontMetrics fm = g2.getFontMetrics();
        // The label starts 26 px after the padding: 18 px for the icon plus an 8 px gap.
        g2.drawString(AppTheme.metricLabel(metricName), pad + 26, pad + fm.getAscent() - 1);

        // Elements covered in the last minute, as a chip.
        if (recent > 0) {
            String chip = "+" + Helper.number(recent) + " / min";
            g2.setFont(AppTheme.semibold(11f));
            FontMetrics cfm = g2.getFontMetrics();
            // The chip is 7 px of padding on each side of the text and 20 px tall, and an arc
            // equal to its height rounds the ends fully; it is right-aligned to the padding and
            // its text is centred vertically.
            int cw = cfm.stringWidth(chip) + 14, ch = 20;
            g2.setColor(AppTheme.coveredSoft());
            g2.fillRoundRect(w - pad - cw, pad - 2, cw, ch, ch, ch);
            g2.setColor(AppTheme.covered());
            g2.drawString(chip, w - pad - cw + 7, pad - 2 + (ch - cfm.getHeight()) / 2 + cfm.getAscent());
        }

        // The percentage.
        g2.setFont(AppTheme.semibold(30f));
        g2.setColor(AppTheme.text());
        fm = g2.getFontMetrics();
        int baseline = pad + 30 + fm.getAscent() - 6;
        String pct = Helper.percent(currentValue);
        g2.drawString(pct, pad, baseline);

        // The sparkline sits to the right of the number, never over it.
        int sparkW = Math.min(110, w - pad * 2 - fm.stringWidth(pct) - 16);
        // The 28 px box ends 2 px above the baseline, beside the number.
        if (sparkW > 40 && timeline.size() > 1) paintSparkline(g2, w - pad - sparkW, baseline - 30, sparkW, 28);

        // Secondary line: absolute counts.
        g2.setFont(AppTheme.font(12f));
        g2.setColor(AppTheme.textMuted());
        FontMetrics sfm = g2.getFontMetrics();
        // A zero total shows "Nothing to cover" in place of the "0 of 0" counts.
        String counts = total == 0 ? "Nothing to cover"
                : Helper.number(covered) + " of " + Helper.number(total) + " covered";
        g2.drawString(counts, pad, baseline + sfm.getAscent() + 8);

        // Progress bar.
        Helper.paintBar(g2, pad, h - pad - 6, w - pad * 2, 6, currentValue, AppTheme.metricColor(metricName));

        g2.dispose();
    }

    /** Draws the coverage curve, oldest on the left. */
    private void paintSparkline(Graphics2D g2, int x, int y, int w, int h) {
        // Selects this metric's column within each sample's percents array.
        int index = CoverageModel.metricIndex(metricName);
        long start = timeline.get(0).time;
        // Keep the time span above zero.
        long end = Math.max(System.currentTimeMillis(), start + 1);
        double max = 0;
        for (CoverageModel.Sample s : timeline) max = Math.max(max, s.percents[index]);
        // An all-zero history returns early, which also avoids dividing by a zero max.
        if (max <= 0) return; // nothing covered yet, nothing worth drawing

        Path2D.Double line = new Path2D.Double();
        double lastY = 0;
        for (int i = 0; i < timeline.size(); i++) {
            CoverageModel.Sample s = timeline.get(i);
            // With start 0, end 100,000, a sample at 50,000 and w 100, px is x + 50.
            double px = x + (double) w * (s.time - start) / (end - start);
            // With max 40, a sample of 20 and h 28, py is y + 14; the card's best value reaches
            // the top of the box.
            double py = y + h - h * s.percents[index] / max; // relative to this card's own best
            if (i == 0) line.moveTo(px, py); else line.lineTo(px, py);
            lastY = py;
        }
        // The final flat segment carries the last level to the right edge, where the end dot is
        // drawn.
        line.lineTo(x + w, lastY); // hold the current level until now

        Color c = AppTheme.metricColor(metricName);
        g2.setStroke(new BasicStroke(1.75f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(c);
        g2.draw(line);
        g2.setColor(AppTheme.surface());
        // A 10 px disc in the surface colour under a 6 px disc in the metric colour forms a ringed
        // marker; lastY is truncated to whole pixels.
        g2.fillOval(x + w - 5, (int) lastY - 5, 10, 10);
        g2.setColor(c);
        g2.fillOval(x + w - 3, (int) lastY - 3, 6, 6);
    }
}
