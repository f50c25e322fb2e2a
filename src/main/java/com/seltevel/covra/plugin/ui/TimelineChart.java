/*
 * Draws a step chart from a list of Samples, each with a time and one percent per metric, indexed
 * like Constants.METRICS. paintComponent paints the legend first, which records each entry's
 * rectangle and sets the plot top. The mouse handlers read those values from the last paint to
 * toggle metrics in hidden and to set hoverX, then repaint. The time axis runs from the first
 * sample to the current time, so it only stretches when something repaints. paintHover finds the
 * last sample at or before the time under the mouse.
 */
package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.app.utils.CoverageModel.Sample;
import com.seltevel.covra.utils.Constants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * The dashboard's coverage-over-time chart: one line per metric (percent against session time),
 * a legend whose entries hide or show their line, and the values under the mouse.
 */
public class TimelineChart extends JComponent {

    /**
     * Plot margins: LEFT holds the percent labels and BOTTOM the time labels below the axis.
     */
    private static final int LEFT = 44;
    private static final int RIGHT = 16;
    private static final int BOTTOM = 24;

    /**
     * Expected oldest first, with each percents array in METRICS order; the list given to
     * setSamples is held as is.
     */
    private List<Sample> samples = List.of();
    private final Set<String> hidden = new HashSet<>();
    /** Legend entry bounds from the last paint, in METRICS order. */
    private final List<Rectangle> legend = new ArrayList<>();
    /** Top of the plot, below the legend rows of the last paint. */
    private int top = 34;
    /** Mouse x over the plot, or -1. */
    private int hoverX = -1;

    public TimelineChart() {
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Rectangle i matches METRICS index i because paintLegend adds one per metric in
                // that order. Before the first paint the list is empty and clicks do nothing.
                for (int i = 0; i < legend.size(); i++) {
                    if (legend.get(i).contains(e.getPoint())) {
                        String metric = Constants.METRICS.get(i);
                        // remove returns false when the metric was shown, so this single line
                        // toggles it either way.
                        if (!hidden.remove(metric)) hidden.add(metric);
                        repaint();
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Hovering counts only between the side margins and below the legend. There is no
                // lower bound, so the strip over the time labels also shows the guide.
                hoverX = e.getX() >= LEFT && e.getX() <= getWidth() - RIGHT && e.getY() >= top ? e.getX() : -1;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hoverX = -1;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The coverage history, oldest first. */
    public void setSamples(List<Sample> samples) {
        this.samples = samples;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Helper.antialiased(g);
        int w = getWidth() - LEFT - RIGHT;
        // top is recomputed every paint because the legend may wrap to more rows when the chart
        // narrows; 12 pixels separate it from the plot.
        top = paintLegend(g2) + 12;
        int h = getHeight() - top - BOTTOM;

        // Grid and percent axis.
        g2.setFont(AppTheme.font(11f));
        FontMetrics fm = g2.getFontMetrics();
        for (int p = 0; p <= 100; p += 25) {
            // Integer mapping from percent to y. For example, with top 40 and h 200, 25% gives 40
            // + 200 − 50 = 190, 0% sits at 240 and 100% at 40.
            int y = top + h - h * p / 100;
            g2.setColor(p == 0 ? AppTheme.axis() : AppTheme.grid());
            g2.drawLine(LEFT, y, LEFT + w, y);
            g2.setColor(AppTheme.textMuted());
            String label = p + "%";
            g2.drawString(label, LEFT - 8 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
        }
        if (samples.isEmpty()) {
            g2.setColor(AppTheme.textMuted());
            String empty = "No coverage recorded yet";
            g2.drawString(empty, LEFT + (w - fm.stringWidth(empty)) / 2, top + h / 2);
            g2.dispose();
            return;
        }

        long start = samples.get(0).time;
        // The lines run until now, so a quiet period shows as a flat line.
        long end = Math.max(System.currentTimeMillis(), start + 1000);
        g2.setColor(AppTheme.textMuted());
        g2.drawString(Helper.duration(0), LEFT, top + h + fm.getAscent() + 6);
        String span = Helper.duration(end - start);
        g2.drawString(span, LEFT + w - fm.stringWidth(span), top + h + fm.getAscent() + 6);

        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int m = 0; m < Constants.METRICS.size(); m++) {
            String metric = Constants.METRICS.get(m);
            if (hidden.contains(metric)) continue;
            Path2D.Double line = new Path2D.Double();
            double lastY = 0;
            for (int i = 0; i < samples.size(); i++) {
                Sample s = samples.get(i);
                // Linear time-to-x mapping: with w 400, a sample 30 s into a 60 s span lands at
                // LEFT + 200.
                double x = LEFT + (double) w * (s.time - start) / (end - start);
                double y = top + h - h * s.percents[m] / 100d;
                // Coverage only steps up, so each sample holds until the next one.
                if (i == 0) line.moveTo(x, y); else { line.lineTo(x, lastY); line.lineTo(x, y); }
                lastY = y;
            }
            // The last value is extended to the right edge, which stands for the current time.
            line.lineTo(LEFT + w, lastY);
            g2.setColor(AppTheme.metricColor(metric));
            g2.draw(line);
        }
        if (hoverX >= 0) paintHover(g2, start, end, w);
        g2.dispose();
    }

    /** Paints the legend, wrapping to more rows when narrow; returns its bottom. */
    private int paintLegend(Graphics2D g2) {
        legend.clear();
        g2.setFont(AppTheme.font(12f));
        FontMetrics fm = g2.getFontMetrics();
        int x = LEFT;
        int y = 4;
        for (String metric : Constants.METRICS) {
            String label = AppTheme.metricLabel(metric);
            // 14 pixels cover the 8-pixel dot and a 6-pixel gap before the label; entries are 16
            // pixels apart.
            int width = 14 + fm.stringWidth(label);
            // A row only wraps when it already has an entry, so an entry wider than the chart gets
            // a row of its own instead of wrapping forever.
            if (x > LEFT && x + width > getWidth() - RIGHT) {
                x = LEFT;
                y += 20;
            }
            Rectangle r = new Rectangle(x, y, width, 18);
            legend.add(r);
            boolean off = hidden.contains(metric);
            Color c = AppTheme.metricColor(metric);
            g2.setColor(off ? AppTheme.uncovered() : c);
            g2.fillOval(x, y + 5, 8, 8);
            g2.setColor(off ? AppTheme.textMuted() : AppTheme.textSecondary());
            g2.drawString(label, x + 14, y + (18 - fm.getHeight()) / 2 + fm.getAscent());
            x += width + 16;
        }
        // Rows are 18 pixels high and 20 apart, so one row returns 22 and two rows return 42.
        return y + 18;
    }

    /** A guide line at the mouse and a box with the values of the last sample before it. */
    private void paintHover(Graphics2D g2, long start, long end, int w) {
        // Inverts the x mapping from paintComponent: hoverX at LEFT + w/2 gives the middle of the
        // span.
        long t = start + (long) ((double) (hoverX - LEFT) / w * (end - start));
        Sample at = null;
        for (Sample s : samples) {
            // Since samples run oldest first, this keeps the last one at or before t. As hoverX ≥
            // LEFT gives t ≥ start, the first sample normally qualifies.
            if (s.time <= t) at = s;
        }
        if (at == null) return;
        int h = getHeight() - top - BOTTOM;
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(AppTheme.axis());
        g2.drawLine(hoverX, top, hoverX, top + h);

        List<String> lines = new ArrayList<>();
        lines.add(Helper.duration(t - start));
        for (int m = 0; m < Constants.METRICS.size(); m++) {
            String metric = Constants.METRICS.get(m);
            if (!hidden.contains(metric)) {
                lines.add(AppTheme.metricLabel(metric) + "  " + Helper.percent(at.percents[m]));
            }
        }
        g2.setFont(AppTheme.font(12f));
        FontMetrics fm = g2.getFontMetrics();
        int boxW = 0;
        for (String l : lines) boxW = Math.max(boxW, fm.stringWidth(l));
        boxW += 20;
        int boxH = lines.size() * fm.getHeight() + 12;
        // The box flips to the left of the guide near the right edge.
        int bx = hoverX + 12 + boxW > getWidth() ? hoverX - 12 - boxW : hoverX + 12;
        int by = top + 4;
        g2.setColor(AppTheme.surface());
        g2.fillRoundRect(bx, by, boxW, boxH, 10, 10);
        g2.setColor(AppTheme.borderStrong());
        g2.drawRoundRect(bx, by, boxW, boxH, 10, 10);
        for (int i = 0; i < lines.size(); i++) {
            // The first line is the elapsed time, drawn muted; the metric values follow in the
            // text colour.
            g2.setColor(i == 0 ? AppTheme.textMuted() : AppTheme.text());
            g2.drawString(lines.get(i), bx + 10, by + 6 + i * fm.getHeight() + fm.getAscent());
        }
    }
}
