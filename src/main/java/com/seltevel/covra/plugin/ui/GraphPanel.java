/*
 * A Swing component drawing the window transition graph, with activities coloured by their
 * coverage. setGraph stores the graph and model and computes each node's box once through
 * layoutNodes. Painting, hit testing for clicks and tooltips, and the preferred size all read that
 * boxes map. The selection is kept here and reported through onSelect, and onOpen fires on a
 * double click.
 */
package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;
import com.seltevel.covra.app.utils.WTGParser;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * The window transition graph: activities as boxes in layers from left to right (a layer is the
 * distance from a screen nothing leads to), transitions as arrows. Visited activities are drawn in
 * the covered colour. A click selects a node; a double click opens it.
 */
public class GraphPanel extends JComponent {

    /**
     * Box size, the gap between layers, the gap between boxes in a layer and the outer margin, in
     * pixels; a layer is NODE_W + H_GAP = 260 wide and a row NODE_H + V_GAP = 68 high.
     */
    private static final int NODE_W = 190;
    private static final int NODE_H = 46;
    private static final int H_GAP = 70;
    private static final int V_GAP = 22;
    private static final int PAD = 24;

    private WTGParser.Graph graph;
    private CoverageModel model;
    /**
     * Node name to its box, in layout order; nodeAt returns the first box in this order that
     * contains the point.
     */
    private final Map<String, Rectangle> boxes = new LinkedHashMap<>();
    private String selected;
    /**
     * No-op defaults, so clicks before setListeners call nothing.
     */
    private Consumer<String> onSelect = n -> { };
    private Consumer<String> onOpen = n -> { };

    public GraphPanel() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Registering a tooltip text turns the tooltip manager on for getToolTipText(MouseEvent).
        setToolTipText("");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String node = nodeAt(e.getX(), e.getY());
                select(node);
                // The first click of a double click has already selected the node; the second
                // event, with count 2, selects it again and opens it.
                if (node != null && e.getClickCount() == 2) onOpen.accept(node);
            }
        });
    }

    /** Called with the selected node (null when the click hit none) and on a double click. */
    void setListeners(Consumer<String> onSelect, Consumer<String> onOpen) {
        this.onSelect = onSelect;
        this.onOpen = onOpen;
    }

    /** Shows {@code graph}, coloured from {@code model}. */
    public void setGraph(WTGParser.Graph graph, CoverageModel model) {
        this.graph = graph;
        this.model = model;
        layoutNodes();
        revalidate();
        repaint();
    }

    String selected() {
        return selected;
    }

    void select(String node) {
        selected = node;
        repaint();
        // Called even when the node is null or was already selected.
        onSelect.accept(node);
    }

    /** Layers by breadth-first distance from the nodes without incoming edges (or the first one left). */
    private void layoutNodes() {
        boxes.clear();
        Map<String, List<String>> out = new HashMap<>();
        Map<String, Integer> incoming = new HashMap<>();
        for (WTGParser.Edge e : graph.edges) {
            out.computeIfAbsent(e.from(), k -> new ArrayList<>()).add(e.to());
            // Self-loops do not count as incoming, so a screen that only leads to itself can still
            // be a root.
            if (!e.from().equals(e.to())) incoming.merge(e.to(), 1, Integer::sum);
        }
        Map<String, Integer> layer = new LinkedHashMap<>();
        List<String> order = new ArrayList<>();
        // Nodes without incoming edges come first; then every node is appended, so nodes reachable
        // only within a cycle still get a layer, and those already placed are skipped below.
        for (String n : graph.nodes) if (!incoming.containsKey(n)) order.add(n);
        order.addAll(graph.nodes);
        for (String root : order) {
            if (layer.containsKey(root)) continue;
            Deque<String> queue = new ArrayDeque<>(List.of(root));
            layer.put(root, 0);
            while (!queue.isEmpty()) {
                String n = queue.poll();
                for (String next : out.getOrDefault(n, List.of())) {
                    if (!layer.containsKey(next)) {
                        // Breadth-first, so a node gets its shortest distance from the first root
                        // that reaches it: for A→B→C with root A, layers are 0, 1 and 2.
                        layer.put(next, layer.get(n) + 1);
                        queue.add(next);
                    }
                }
            }
        }
        Map<Integer, Integer> rows = new HashMap<>();
        for (Map.Entry<String, Integer> e : layer.entrySet()) {
            // merge returns the new count per layer, so the first node in a layer gets row 0; the
            // third node in layer 2 lands at x = 24 + 2 * 260 = 544, y = 24 + 2 * 68 = 160.
            int row = rows.merge(e.getValue(), 1, Integer::sum) - 1;
            boxes.put(e.getKey(), new Rectangle(PAD + e.getValue() * (NODE_W + H_GAP),
                    PAD + row * (NODE_H + V_GAP), NODE_W, NODE_H));
        }
    }

    private String nodeAt(int x, int y) {
        for (Map.Entry<String, Rectangle> e : boxes.entrySet()) {
            if (e.getValue().contains(x, y)) return e.getKey();
        }
        return null;
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        String node = nodeAt(e.getX(), e.getY());
        if (node == null) return null;
        return node + (model.isCovered("activities", node) ? " \u2014 visited" : " \u2014 not visited");
    }

    @Override
    public Dimension getPreferredSize() {
        int w = 0;
        int h = 0;
        for (Rectangle r : boxes.values()) {
            w = Math.max(w, r.x + r.width);
            h = Math.max(h, r.y + r.height);
        }
        // Adds PAD on the right and bottom, matching the left and top margin.
        return new Dimension(w + PAD, h + PAD);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (graph == null) return;
        Graphics2D g2 = Helper.antialiased(g);
        g2.setStroke(new BasicStroke(1.4f));
        for (WTGParser.Edge e : graph.edges) {
            Rectangle a = boxes.get(e.from());
            Rectangle b = boxes.get(e.to());
            // Self-loops and edges to nodes without a box are not drawn.
            if (a == null || b == null || a == b) continue;
            // Drawn as taken when both ends are visited activities, whether or not this transition
            // itself was followed.
            boolean taken = model.isCovered("activities", e.from()) && model.isCovered("activities", e.to());
            g2.setColor(taken ? AppTheme.covered() : AppTheme.borderStrong());
            arrow(g2, a, b);
        }
        g2.setFont(AppTheme.semibold(12.5f));
        FontMetrics fm = g2.getFontMetrics();
        for (Map.Entry<String, Rectangle> e : boxes.entrySet()) {
            Rectangle r = e.getValue();
            boolean visited = model.isCovered("activities", e.getKey());
            g2.setColor(visited ? AppTheme.coveredSoft() : AppTheme.surface());
            g2.fillRoundRect(r.x, r.y, r.width, r.height, 12, 12);
            boolean current = e.getKey().equals(selected);
            g2.setStroke(new BasicStroke(current ? 2.5f : 1.2f));
            // The selected box gets the info colour and a thicker border, over the visited colour.
            g2.setColor(current ? AppTheme.info() : visited ? AppTheme.covered() : AppTheme.border());
            g2.drawRoundRect(r.x, r.y, r.width, r.height, 12, 12);
            g2.setColor(visited ? AppTheme.covered() : AppTheme.uncovered());
            g2.fillOval(r.x + 12, r.y + r.height / 2 - 4, 8, 8);
            g2.setColor(AppTheme.text());
            // The text starts after the 8-px status dot and loses 38 px of width; its baseline
            // centres the font's height in the box.
            Helper.drawTruncated(g2, Names.simpleName(e.getKey()), r.x + 28,
                    r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent(), r.width - 38);
        }
        g2.dispose();
    }

    /** A straight arrow between the borders of two boxes, with its head at {@code b}. */
    private static void arrow(Graphics2D g2, Rectangle a, Rectangle b) {
        double ax = a.getCenterX();
        double ay = a.getCenterY();
        double bx = b.getCenterX();
        double by = b.getCenterY();
        // The line runs between box borders rather than centres, so the head is not hidden under
        // the target box.
        double[] from = border(a, bx - ax, by - ay);
        double[] to = border(b, ax - bx, ay - by);
        g2.draw(new Line2D.Double(from[0], from[1], to[0], to[1]));
        double angle = Math.atan2(to[1] - from[1], to[0] - from[0]);
        Path2D.Double head = new Path2D.Double();
        head.moveTo(to[0], to[1]);
        // The head's two back corners lie 9 px from the tip, 0.4 rad on each side of the line's
        // direction.
        head.lineTo(to[0] - 9 * Math.cos(angle - 0.4), to[1] - 9 * Math.sin(angle - 0.4));
        head.lineTo(to[0] - 9 * Math.cos(angle + 0.4), to[1] - 9 * Math.sin(angle + 0.4));
        head.closePath();
        g2.fill(head);
    }

    /** Where the ray from the centre of {@code r} along (dx, dy) leaves it. */
    private static double[] border(Rectangle r, double dx, double dy) {
        // The scale that first reaches a vertical or horizontal side wins; a zero component gives
        // MAX_VALUE so that axis never limits. For a 190×46 box and direction (260, 68): sx =
        // 95/260 ≈ 0.365, sy = 23/68 ≈ 0.338, so the ray leaves through the bottom edge at about
        // (88, 23) from the centre.
        double sx = dx == 0 ? Double.MAX_VALUE : (r.width / 2.0) / Math.abs(dx);
        double sy = dy == 0 ? Double.MAX_VALUE : (r.height / 2.0) / Math.abs(dy);
        double s = Math.min(sx, sy);
        return new double[] {r.getCenterX() + dx * s, r.getCenterY() + dy * s};
    }
}
