/*
 * Wraps a GraphPanel in a two-card view. The "empty" card names the graph file that could not be
 * read, and the "graph" card holds the scrolling canvas plus a footer for the current selection.
 * The GraphPanel reports selection changes to selected(), which enables the footer buttons and
 * labels the node with its visited state from the CoverageModel. The buttons pass the GraphPanel's
 * current selection to the caller's callbacks. Callers must call graphLoaded() once the graph is
 * set, to switch cards, and refreshCoverage() whenever coverage changes.
 */
package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * The transition graph view: a header with the visited count, the {@link GraphPanel} in a
 * scrolling card, and a footer that opens the selected activity in the activities list or, with
 * sources, in the source browser.
 */
public class GraphViewPanel extends JPanel {

    private final GraphPanel graphPanel;
    private final CoverageModel model;
    /**
     * The "empty" card is added first, so CardLayout shows it until graphLoaded switches to
     * "graph".
     */
    private final JPanel cards = Helper.transparent(new CardLayout());
    private final JLabel summary = Helper.label(" ", AppTheme.semibold(14f), "Covra.text");
    private final JLabel selection = Helper.muted("Click an activity to select it, double-click to open it.");
    private final JButton showButton;
    private final JButton sourceButton;

    public GraphViewPanel(GraphPanel graphPanel, CoverageModel model, File wtgFile,
                          Consumer<String> openSource, Consumer<String> openActivity) {
        super(new BorderLayout());
        this.graphPanel = graphPanel;
        this.model = model;
        setOpaque(false);

        add(Helper.viewHeader("Transition graph", "graph",
                "The app's activities and the transitions between them; visited ones are marked.", summary),
                BorderLayout.NORTH);

        JScrollPane scroll = Helper.scroll(graphPanel);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel graphCard = new Helper.Surface(new BorderLayout());
        graphCard.setBorder(Helper.padding(1, 1, 1, 1));
        graphCard.add(scroll, BorderLayout.CENTER);

        // The selection is read at click time, not at construction, so the button acts on whatever
        // node is selected then; selected() keeps it disabled while nothing is.
        showButton = Helper.button("Show in activities", "activities", e -> openActivity.accept(graphPanel.selected()));
        // This button is always built and toggled by selected(), but it is only added to the
        // footer when openSource is non-null.
        sourceButton = Helper.button("Open source", "source", e -> openSource.accept(graphPanel.selected()));
        JPanel footer = Helper.transparent(new BorderLayout(12, 0));
        footer.setBorder(Helper.line(1, 0, 0, 0, 8, 14, 8, 10));
        footer.add(selection, BorderLayout.CENTER);
        JPanel actions = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.add(showButton);
        if (openSource != null) actions.add(sourceButton);
        footer.add(actions, BorderLayout.EAST);
        graphCard.add(footer, BorderLayout.SOUTH);
        // Both listeners go to the GraphPanel, which owns the selection. The call below runs the
        // null case once so the buttons start disabled and the hint text shows.
        graphPanel.setListeners(this::selected, openActivity);
        selected(null);

        // Until graphLoaded() the graph could not be read, so that is what the view says.
        JPanel empty = Helper.transparent(new GridBagLayout());
        JTextArea message = Helper.paragraph("The transition graph could not be loaded from " + wtgFile + ".",
                AppTheme.font(13f), "Covra.textMuted");
        message.setColumns(34);
        empty.add(message);
        cards.add(empty, "empty");
        cards.add(graphCard, "graph");

        JPanel body = Helper.transparent(new BorderLayout());
        body.setBorder(Helper.padding(0, 30, 24, 30));
        body.add(cards, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);
    }

    /**
     * Single point that updates the footer. With null it resets to the hint; otherwise it shows
     * the node's simple name, a middle dot and "visited" or "not visited yet" from the activities
     * metric. The tooltip carries the full node name.
     */
    private void selected(String node) {
        showButton.setEnabled(node != null);
        sourceButton.setEnabled(node != null);
        selection.setText(node == null ? "Click an activity to select it, double-click to open it."
                : Names.simpleName(node) + "  \u00b7  " + (model.isCovered("activities", node) ? "visited" : "not visited yet"));
        selection.setToolTipText(node);
    }

    /** Shows the graph once {@link GraphPanel#setGraph} has it. */
    public void graphLoaded() {
        ((CardLayout) cards.getLayout()).show(cards, "graph");
        // Refreshing here makes the count and marks current the moment the graph card appears.
        refreshCoverage();
    }

    /** Repaints the visited marks and the count. */
    public void refreshCoverage() {
        summary.setText(model.coveredCount("activities") + " of " + model.total("activities") + " activities visited");
        // Re-running selected() for the current node updates its visited text, which new coverage
        // may have changed.
        selected(graphPanel.selected());
        graphPanel.repaint();
    }
}
