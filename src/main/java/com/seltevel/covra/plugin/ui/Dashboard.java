/*
 * Builds a scrollable overview panel from a CoverageModel. It shows a getting-started box, one
 * card per entry in Constants.METRICS, a timeline chart, a live feed and a sorted list of
 * activities. The constructor lays everything out once and ends with refresh; later calls to
 * refresh pull counts, samples, events and activities from the model into the cards, the chart and
 * the two DefaultListModels. setSessionInfo fills the subtitle and the getting-started text and
 * command from session details. Card clicks go to navigate with the card's metric, and
 * double-clicks in either list go to openItem as a metric/item pair.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.util.ui.UIUtil;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.CoverageModel.Event;
import com.seltevel.covra.app.utils.Names;
import com.seltevel.covra.utils.Constants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Live coverage overview: per-metric cards, a coverage-over-time chart, a
 * live feed of newly covered items and the app's screens. Everything
 * is fed by the {@link CoverageModel}.
 */
public class Dashboard extends JPanel {

    /**
     * Read by refresh and also at paint time by ActivityRenderer, so activity rows reflect the
     * model's current state.
     */
    private final CoverageModel model;
    /**
     * Filled by the constructor in Constants.METRICS order; refresh updates every card from the
     * model.
     */
    private final List<Card> cards = new ArrayList<>();
    private final TimelineChart timeline = new TimelineChart();
    /**
     * Mirrors model.events() and is rebuilt only when refresh detects a change in size or top
     * entry.
     */
    private final DefaultListModel<Event> feedModel = new DefaultListModel<>();
    private final DefaultListModel<String> activitiesModel = new DefaultListModel<>();
    /**
     * Placed on the right of the Screens header and set by refresh to "N of M visited".
     */
    private final JLabel activitiesSummary = Helper.muted(" ");
    private final JLabel subtitle = Helper.secondary(" ");
    /**
     * Shown only while the model has no events; refresh toggles its visibility.
     */
    private final JComponent gettingStarted;
    /**
     * Kept as a field so setSessionInfo can replace the command after construction; the Copy
     * button reads its text at click time.
     */
    private final JTextField commandField = new JTextField();
    private final JTextArea gettingStartedText = Helper.paragraph("", AppTheme.font(13f), "Covra.textSecondary");
    /**
     * Starts at -1, which no list size can equal, so the first refresh always fills the feed even
     * though an empty event list also yields a top key of -1.
     */
    private int lastFeedSize = -1;
    private long lastFeedTop = -1L;

    /**
     * navigate receives a metric name when its card is clicked; openItem receives a metric and an
     * item on a double-click, with "activities" as the metric for screen rows.
     */
    public Dashboard(CoverageModel model,
                     Consumer<String> navigate,
                     BiConsumer<String, String> openItem) {
        super(new BorderLayout());
        this.model = model;
        setOpaque(false);

        JPanel content = new Helper.ScrollablePanel(null);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(Helper.padding(26, 30, 30, 30));

        content.add(left(Helper.title("Overview")));
        content.add(Box.createVerticalStrut(4));
        content.add(left(subtitle));
        content.add(Box.createVerticalStrut(20));

        gettingStarted = createGettingStarted();
        content.add(left(gettingStarted));
        content.add(Box.createVerticalStrut(16));

        JPanel grid = Helper.transparent(new Helper.ResponsiveGrid(230, 14));
        for (String metric : Constants.METRICS) {
            Card card = new Card(metric, () -> navigate.accept(metric));
            cards.add(card);
            grid.add(card);
        }
        content.add(left(grid));
        content.add(Box.createVerticalStrut(16));

        Helper.Surface chartCard = section("Coverage over time", "pulse",
                "Toggle metrics in the legend \u00b7 hover for values");
        timeline.setPreferredSize(new Dimension(600, 270));
        chartCard.add(timeline, BorderLayout.CENTER);
        content.add(left(chartCard));
        content.add(Box.createVerticalStrut(16));

        JPanel bottom = Helper.transparent(new Helper.ResponsiveGrid(420, 16));
        bottom.add(createFeed(openItem));
        bottom.add(createActivities(openItem));
        content.add(left(bottom));

        JScrollPane scroll = Helper.scroll(content);
        add(scroll, BorderLayout.CENTER);

        // Whenever the panel becomes visible, the scroll position is reset to the top; invokeLater
        // queues the reset behind the events already pending from the show.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
            }
        });

        // Must come last because refresh touches the cards, timeline, feed and activity models,
        // which only exist after the steps above.
        refresh();
    }

    /**
     * BoxLayout offsets children whose X alignments differ, so every stacked child gets the same
     * left alignment; the unbounded maximum size lets each one stretch to the panel's width.
     */
    private static JComponent left(JComponent c) {
        c.setAlignmentX(LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return c;
    }

    /** Titled card with an icon and an optional hint on the right of the header. */
    private static Helper.Surface section(String title, String icon, String hint) {
        Helper.Surface s = new Helper.Surface(new BorderLayout(0, 12));
        s.setBorder(Helper.padding(16, 18, 16, 18));
        JPanel header = Helper.transparent(new BorderLayout());
        JLabel t = Helper.heading(title);
        t.setIcon(AppTheme.icon(icon, 17, AppTheme::textSecondary));
        t.setIconTextGap(9);
        header.add(t, BorderLayout.WEST);
        if (hint != null) header.add(Helper.muted(hint), BorderLayout.EAST);
        s.add(header, BorderLayout.NORTH);
        return s;
    }

    public void setSessionInfo(String appName, String logPath,
                               String logIdentifier, boolean adbCapture) {
        // Only the file name of logPath is shown, and the full path goes into the tooltip. With
        // adbCapture false, logIdentifier X and logPath run.log, this reads "Live coverage of
        // <app> · reading run.log".
        subtitle.setText("Live coverage of " + appName + "  \u00b7  "
                + (adbCapture ? "capturing into " : "reading ") + new File(logPath).getName());
        subtitle.setToolTipText(logPath);
        if (adbCapture) {
            gettingStartedText.setText("CovRA is capturing the device log for you. Launch the instrumented app on"
                    + " the device or emulator and start testing: coverage appears here as soon as entries tagged "
                    + logIdentifier + " arrive.");
            commandField.setText("adb install -r <instrumented.apk>");
        } else {
            gettingStartedText.setText("Install and launch the instrumented app, then write its log to the"
                    + " session's log file. CovRA updates live as soon as entries tagged " + logIdentifier
                    + " appear:");
            // Builds a ready-to-run command, for example adb logcat -s X > "run.log"; the path is
            // quoted so paths with spaces stay one argument.
            commandField.setText("adb logcat -s " + logIdentifier + " > \"" + logPath + "\"");
        }
        // Moves the caret to the start so a command longer than the field shows its beginning
        // rather than its end.
        commandField.setCaretPosition(0);
    }

    private JComponent createGettingStarted() {
        // Uses the shared commandField and gettingStartedText fields instead of local ones so
        // setSessionInfo can change their text later.
        Helper.Surface s = new Helper.Surface(new BorderLayout(16, 0), "Covra.surface", 14);
        s.setBorder(Helper.padding(18, 20, 18, 20));
        JLabel icon = new JLabel(AppTheme.icon("terminal", 22, AppTheme::accent));
        icon.setVerticalAlignment(SwingConstants.TOP);
        s.add(icon, BorderLayout.WEST);

        commandField.setEditable(false);
        commandField.setFont(AppTheme.mono(12.5f));
        commandField.setBackground(AppTheme.surfaceAlt());
        JPanel commandRow = Helper.transparent(new BorderLayout(8, 0));
        commandRow.add(commandField, BorderLayout.CENTER);
        commandRow.add(Helper.button("Copy", "copy", e -> Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents(new StringSelection(commandField.getText()), null)),
                BorderLayout.EAST);

        JPanel text = Helper.stack(6,
                Helper.heading("Waiting for coverage data"),
                gettingStartedText,
                commandRow);
        s.add(text, BorderLayout.CENTER);
        return s;
    }

    private JComponent createFeed(BiConsumer<String, String> openItem) {
        Helper.Surface s = section("Live feed", "history",
                "Newly covered code, newest first");
        JList<Event> list = new JList<>(feedModel);
        list.setCellRenderer(new FeedRenderer());
        list.setFixedCellHeight(46);
        list.setBackground(AppTheme.surface());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reads the list selection, which the first click of the double-click has already
                // set, rather than the row under the pointer.
                Event ev = list.getSelectedValue();
                // Restore events are skipped; only ordinary events carry a metric and item to
                // open.
                if (e.getClickCount() == 2 && ev != null && !ev.isRestore()) {
                    openItem.accept(ev.metric, ev.item);
                }
            }
        });
        JScrollPane scroll = Helper.scroll(list);
        scroll.setPreferredSize(new Dimension(400, 320));
        s.add(emptyAware(scroll, feedModel,
                "No live coverage yet. Interact with the app: newly covered methods, classes and screens "
                        + "appear here as they run."), BorderLayout.CENTER);
        return s;
    }

    private JComponent createActivities(BiConsumer<String, String> openItem) {
        Helper.Surface s = section("Screens", "activities", null);
        // Show the visit summary on the right of the section header.
        ((JPanel) s.getComponent(0)).add(activitiesSummary, BorderLayout.EAST);

        JList<String> list = new JList<>(activitiesModel);
        list.setCellRenderer(new ActivityRenderer());
        list.setFixedCellHeight(46);
        list.setBackground(AppTheme.surface());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String activity = list.getSelectedValue();
                if (e.getClickCount() == 2 && activity != null) {
                    openItem.accept("activities", activity);
                }
            }
        });
        list.setToolTipText("Double-click to inspect an activity");

        JScrollPane scroll = Helper.scroll(list);
        scroll.setPreferredSize(new Dimension(400, 320));
        s.add(emptyAware(scroll, activitiesModel, "No activities found in this application."),
                BorderLayout.CENTER);
        return s;
    }

    /**
     * Places the scroll pane and a message panel in a CardLayout and shows the message whenever
     * the list model is empty. Every add, remove or change event re-checks the model's size.
     */
    private static JComponent emptyAware(JScrollPane scroll,
                                         ListModel<?> listModel,
                                         String message) {
        JPanel cards = Helper.transparent(new CardLayout());
        JTextArea empty = Helper.paragraph(message, AppTheme.font(13f), "Covra.textMuted");
        JPanel emptyWrap = Helper.transparent(new BorderLayout());
        emptyWrap.setBorder(Helper.padding(12, 2, 0, 20));
        emptyWrap.add(empty, BorderLayout.NORTH);
        cards.add(scroll, "list");
        cards.add(emptyWrap, "empty");
        Runnable update = () -> ((CardLayout) cards.getLayout())
                .show(cards, listModel.getSize() == 0 ? "empty" : "list");
        listModel.addListDataListener(new ListDataListener() {
            @Override public void intervalAdded(ListDataEvent e) { update.run(); }
            @Override public void intervalRemoved(ListDataEvent e) { update.run(); }
            @Override public void contentsChanged(ListDataEvent e) { update.run(); }
        });
        // The listener only reacts to later changes, so the starting card is chosen here.
        update.run();
        return cards;
    }

    /**
     * Updates Swing components and list models, so it belongs on the event dispatch thread like
     * any other Swing change.
     */
    public void refresh() {
        for (Card card : cards) card.update(model);
        timeline.setSamples(model.timeline());

        gettingStarted.setVisible(model.totalEvents() == 0);

        // Rebuild the feed only when content actually changed.
        Event top = model.events().isEmpty() ? null : model.events().iterator().next();
        // Combines the event time with the item's hash, using 0 for a null item. For example, a
        // time of 1000 and a hash of 5 give 1000 ^ 5 = 1005; an empty list gives -1.
        long topKey = top == null ? -1L : top.time ^ (top.item == null ? 0 : top.item.hashCode());
        if (model.events().size() != lastFeedSize || topKey != lastFeedTop) {
            lastFeedSize = model.events().size();
            lastFeedTop = topKey;
            // clear and addAll fire removal and add events, which make emptyAware switch between
            // the list and the message.
            feedModel.clear();
            feedModel.addAll(model.events());
        }

        // Screens: not yet visited first, then by simple class name.
        List<String> activities = new ArrayList<>(model.all("activities"));
        // Boolean ordering puts false first, so unvisited screens come before visited ones, and
        // each group is sorted by simple name. For example, a visited a.Main sorts after an
        // unvisited b.Settings.
        activities.sort(Comparator
                .comparing((String a) -> model.isCovered("activities", a))
                .thenComparing(Names::simpleName));
        // The model is rebuilt only when the sorted order differs from what is shown; this avoids
        // resetting the list and its selection on every refresh.
        if (!activities.equals(Collections.list(activitiesModel.elements()))) {
            activitiesModel.clear();
            activitiesModel.addAll(activities);
        }
        int visited = model.coveredCount("activities");
        activitiesSummary.setText(visited + " of " + model.total("activities") + " visited");
        // Rows whose order did not change are repainted anyway so renderers reread coverage state
        // and relative times from the model.
        repaint();
    }

    /**
     * Two equal rows, with primary above secondary, shared by both renderers.
     */
    private static JPanel texts(JLabel primary, JLabel secondary) {
        JPanel p = Helper.transparent(new GridLayout(2, 1, 0, 1));
        p.add(primary);
        p.add(secondary);
        return p;
    }

    /**
     * A single panel is reused to paint every feed row, so each call must overwrite every label
     * and font it uses or values would carry over from the previous row.
     */
    private class FeedRenderer extends JPanel implements ListCellRenderer<Event> {
        private final JLabel icon = new JLabel();
        private final JLabel primary = Helper.label("", AppTheme.font(13f), "Covra.text");
        private final JLabel secondary = Helper.muted("");
        private final JLabel time = Helper.muted("");

        FeedRenderer() {
            super(new BorderLayout(12, 0));
            setBorder(Helper.padding(6, 8, 6, 10));
            add(icon, BorderLayout.WEST);
            add(texts(primary, secondary), BorderLayout.CENTER);
            add(time, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Event> list, Event ev,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // A restore event stands for items restored from earlier log content and shows their
            // count instead of one item.
            if (ev.isRestore()) {
                icon.setIcon(AppTheme.icon("history", 18, AppTheme::info));
                primary.setText("Restored " + Helper.number(ev.count) + " covered items");
                secondary.setText("From log content recorded before this session");
            } else {
                icon.setIcon(AppTheme.icon(ev.metric, 18, () -> AppTheme.metricColor(ev.metric)));
                primary.setText(Names.primary(ev.metric, ev.item));
                String context = Names.secondary(ev.metric, ev.item);
                secondary.setText(AppTheme.capitalize(AppTheme.metricSingular(ev.metric))
                        + (context.isEmpty() ? "" : "  \u00b7  " + context));
            }
            // The font is set outside the branch so each row resets it; method names are shown in
            // monospace.
            primary.setFont("methods".equals(ev.metric)
                    ? AppTheme.mono(12.5f) : AppTheme.font(13f));
            time.setText(Helper.ago(ev.time));
            // Only selected rows paint the selection background; unselected rows stay transparent
            // over the list's own background.
            setOpaque(isSelected);
            setBackground(UIUtil.getListSelectionBackground(true));
            return this;
        }
    }

    /**
     * Builds each row from the model when it is painted, not from the list model, so visited state
     * stays current even when refresh leaves the list untouched.
     */
    private class ActivityRenderer extends JPanel implements ListCellRenderer<String> {
        private final JLabel icon = new JLabel();
        private final JLabel primary = Helper.label("", AppTheme.font(13f), "Covra.text");
        private final JLabel secondary = Helper.muted("");
        private final JLabel state = Helper.muted("");

        ActivityRenderer() {
            super(new BorderLayout(12, 0));
            setBorder(Helper.padding(6, 8, 6, 10));
            add(icon, BorderLayout.WEST);
            add(texts(primary, secondary), BorderLayout.CENTER);
            add(state, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String activity,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            boolean covered = model.isCovered("activities", activity);
            icon.setIcon(covered
                    ? AppTheme.icon("check-circle", 18, AppTheme::covered)
                    : AppTheme.icon("circle", 18, AppTheme::textMuted));
            primary.setText(Names.simpleName(activity));
            secondary.setText(Names.packageName(activity));
            // May be null for an activity that was never covered, but it is only formatted on the
            // branch where the activity is covered and not restored.
            Long t = model.firstCoveredAt("activities", activity);
            // Chooses among three states: "Not visited" when uncovered, "Previous run" when
            // covered by restored data, and otherwise "Visited" plus the time since it was first
            // covered.
            state.setText(!covered ? "Not visited"
                    : model.isRestored("activities", activity)
                            ? "Previous run" : "Visited " + Helper.ago(t));
            setOpaque(isSelected);
            setBackground(UIUtil.getListSelectionBackground(true));
            return this;
        }
    }
}
