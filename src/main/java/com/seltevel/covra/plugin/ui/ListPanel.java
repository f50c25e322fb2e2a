/*
 * Shows every item of one coverage metric from the CoverageModel as a searchable, filterable and
 * sortable list, with a summary ring, a detail card for the selected item and, when a CodeManager
 * is available, a CodeViewer below it. Each recomputation of the visible list goes through
 * rebuild(). Typing in the search field restarts a short debounce timer that calls rebuild(),
 * while the filter buttons and the sort combo call it directly. rebuild() puts back the previous
 * selection while restoringSelection is set, so the selection listener does not reload the detail
 * view. The dirty flag puts off rebuilding until the panel is attached or shown, and export writes
 * the rows currently listed.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBTextField;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A metric view: header with a summary and search/sort/export controls on a full-width toolbar,
 * then a split of the items on the left and, on the right, the selected item's detail card
 * above and, whenever decompiled sources are available, an embedded source viewer with live
 * coverage highlights.
 */
public class ListPanel extends JPanel {

    /**
     * Chosen by the segmented buttons; rebuild() drops items whose covered state does not match,
     * while ALL keeps every item that passes the search.
     */
    private enum Filter {ALL, COVERED, UNCOVERED}

    /**
     * rebuild() tells sort modes apart by comparing the combo text with these entries by index, so
     * their order matters: 0 and 1 group by coverage, 3 orders by first-covered time, and 2
     * ("Name") keeps the alphabetical order of items.
     */
    private static final String[] SORTS = {"Covered first", "Not covered first", "Name", "Recently covered"};

    private final String featureName;
    private final CoverageModel model;
    private final CodeManager codeManager;

    /**
     * Filled and sorted once in the constructor from model.all, so the set of items listed is
     * fixed for this panel's lifetime; only coverage state and order change later.
     */
    private final String[] items;
    /**
     * Parallel to items (searchKeys[i] belongs to items[i]), lowercased once with Locale.ROOT so
     * each rebuild only runs contains() per item.
     */
    private final String[] searchKeys;
    private final ItemsModel listModel = new ItemsModel();
    private final JList<String> featureList = new JList<>(listModel);

    private final JBTextField searchField = Helper.searchField("");
    private final JToggleButton allButton = new Helper.SegmentButton("All");
    private final JToggleButton coveredButton = new Helper.SegmentButton("Covered");
    private final JToggleButton uncoveredButton = new Helper.SegmentButton("Not covered");
    private final JComboBox<String> sortCombo = new JComboBox<>(SORTS);
    private final JLabel statsLabel = Helper.muted(" ");

    private final SummaryRing ring = new SummaryRing();
    private final JLabel summaryText = Helper.label(" ", AppTheme.semibold(14f), "Covra.text");
    private final JLabel summarySub = Helper.muted(" ");

    /**
     * Non-repeating 160 ms timer restarted on every document change, so typing "abc" quickly
     * causes a single rebuild about 160 ms after the last key.
     */
    private final Timer searchDebounce;

    private final Helper.Pill statusPill = new Helper.Pill("", AppTheme::text, AppTheme::surfaceAlt);
    private final JTextArea detailTitle = Helper.paragraph("", AppTheme.semibold(15f), "Covra.text");
    private final JTextArea detailId = Helper.paragraph("", AppTheme.mono(12f), "Covra.textSecondary");
    private final JLabel detailMeta = Helper.muted(" ");
    private final JPanel detailHeader;

    private final CodeViewer codeViewer;

    private Filter filter = Filter.ALL;
    /**
     * Starts true so the first attach builds the list; refreshList sets it and rebuild clears it.
     */
    private boolean dirty = true;
    /** True while the list is restored to the selected item by rebuild(), not clicked by the user. */
    private boolean restoringSelection;

    public ListPanel(Project project, Disposable parent, String featureName, CoverageModel model,
                     CodeManager codeManager, Consumer<String> onPopOut, Consumer<String> onOpenSource) {
        super(new BorderLayout());
        this.featureName = featureName;
        this.model = model;
        this.codeManager = codeManager;
        setOpaque(false);

        // The model's set is copied into an array and sorted, so every later pass works on a
        // stable alphabetical order.
        Set<String> all = model.all(featureName);
        items = all.toArray(new String[0]);
        Arrays.sort(items);
        searchKeys = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            searchKeys[i] = items[i].toLowerCase(Locale.ROOT);
        }

        // Debounced rebuild for search edits only; the filter buttons and sort combo do not go
        // through this timer.
        searchDebounce = new Timer(160, e -> rebuild());
        searchDebounce.setRepeats(false);

        add(createHeader(), BorderLayout.NORTH);

        featureList.setCellRenderer(new CellPanel(featureName, model));
        featureList.setFixedCellHeight(50);
        featureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        featureList.setBackground(AppTheme.surface());
        // Fires once per completed selection change; clicks and keyboard moves load the detail,
        // but selections made inside rebuild() are skipped.
        featureList.addListSelectionListener(e -> {
            // Restoring the selection after a rebuild must not reload (and rescroll) the detail view.
            if (!e.getValueIsAdjusting() && !restoringSelection) {
                showDetail(featureList.getSelectedValue());
            }
        });
        featureList.getAccessibleContext().setAccessibleName(AppTheme.metricLabel(featureName));
        JScrollPane listScroll = Helper.scroll(featureList);
        listScroll.getVerticalScrollBar().setUnitIncrement(50);

        JPanel listCard = new Helper.Surface(new BorderLayout());
        listCard.setBorder(Helper.padding(1, 1, 1, 1));
        listCard.add(listScroll, BorderLayout.CENTER);
        JPanel listFooter = Helper.transparent(new BorderLayout());
        listFooter.setBorder(Helper.line(1, 0, 0, 0, 7, 14, 7, 14));
        listFooter.add(statsLabel, BorderLayout.WEST);
        listCard.add(listFooter, BorderLayout.SOUTH);

        // Null when there is no CodeManager or it is not available; every later use checks for
        // null, and the detail header reads this field, so it must be assigned before
        // createDetailHeader runs.
        codeViewer = codeManager != null && codeManager.isAvailable()
                ? new CodeViewer(project, parent, codeManager, model, onPopOut) : null;

        JPanel detail = new Helper.Surface(new BorderLayout());
        detail.setBorder(Helper.padding(1, 1, 1, 1));
        detailHeader = createDetailHeader(onOpenSource);
        detail.add(detailHeader, BorderLayout.NORTH);
        detail.add(codeViewer != null ? codeViewer : createNoSourcePanel(), BorderLayout.CENTER);

        // Resize weight 0.48 gives the list slightly less than half of any extra width; the
        // minimum sizes below stop the divider from collapsing either pane.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listCard, detail);
        split.setResizeWeight(0.48);
        split.setContinuousLayout(true);
        split.setBorder(null);
        split.setOpaque(false);
        // Keep both panes usable.
        listCard.setMinimumSize(new Dimension(320, 100));
        detail.setMinimumSize(new Dimension(320, 100));

        JPanel body = Helper.transparent(new BorderLayout());
        body.setBorder(Helper.padding(0, 30, 24, 30));
        body.add(split, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // The list is still empty here, so the detail starts on its placeholder until the user
        // picks an item.
        showDetail(null);
        registerKeys();
    }

    private JComponent createHeader() {
        JPanel header = Helper.transparent(new BorderLayout(0, 16));
        header.setBorder(Helper.padding(26, 30, 16, 30));

        // Title column left, metric summary right
        JPanel top = Helper.transparent(new BorderLayout(16, 0));
        JLabel title = Helper.title(AppTheme.metricLabel(featureName));
        title.setIcon(AppTheme.icon(featureName, 24, () -> AppTheme.metricColor(featureName)));
        title.setIconTextGap(12);
        top.add(Helper.stack(4, title, Helper.secondary(AppTheme.metricDescription(featureName) + ".")),
                BorderLayout.CENTER);

        JPanel summary = Helper.transparent(new BorderLayout(12, 0));
        summary.add(ring, BorderLayout.WEST);
        JPanel summaryTextWrap = Helper.transparent(new GridBagLayout());
        summaryTextWrap.add(Helper.stack(2, summaryText, summarySub));
        summary.add(summaryTextWrap, BorderLayout.CENTER);
        top.add(summary, BorderLayout.EAST);
        header.add(top, BorderLayout.NORTH);

        // One full-width toolbar spanning the split
        JPanel toolbar = Helper.transparent(new BorderLayout(12, 0));
        // Placeholder shown while the field is empty, e.g. "Filter methods…" when the metric label
        // is "Methods".
        searchField.getEmptyText().setText("Filter " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + "…");
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                searchDebounce.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                searchDebounce.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                searchDebounce.restart();
            }
        });
        searchField.getAccessibleContext().setAccessibleName("Filter " + AppTheme.metricLabel(featureName));
        toolbar.add(searchField, BorderLayout.CENTER);

        JPanel controls = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JPanel segmented = Helper.segmented(allButton, coveredButton, uncoveredButton);
        // Matches the initial filter value ALL.
        allButton.setSelected(true);
        allButton.addActionListener(e -> setFilter(Filter.ALL));
        coveredButton.addActionListener(e -> setFilter(Filter.COVERED));
        uncoveredButton.addActionListener(e -> setFilter(Filter.UNCOVERED));
        controls.add(segmented);
        // Sort changes rebuild at once rather than through the debounce timer.
        sortCombo.addActionListener(e -> rebuild());
        sortCombo.setToolTipText("Sort order");
        controls.add(sortCombo);
        controls.add(Helper.button("Export CSV", "export", e -> exportCsv()));
        toolbar.add(controls, BorderLayout.EAST);

        header.add(toolbar, BorderLayout.CENTER);
        return header;
    }

    private JPanel createDetailHeader(Consumer<String> onOpenSource) {
        JPanel p = Helper.transparent(new BorderLayout(0, 8));
        p.setBorder(Helper.line(0, 0, 1, 0, 14, 16, 14, 14));

        JPanel top = Helper.transparent(new BorderLayout(10, 0));
        JPanel pillWrap = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pillWrap.add(statusPill);
        top.add(pillWrap, BorderLayout.WEST);

        JPanel actions = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        actions.add(Helper.iconButton("copy", "Copy identifier", e -> {
            // Nothing is copied when no row is selected.
            String v = featureList.getSelectedValue();
            if (v != null) {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(v), null);
            }
        }));
        // This button exists only when a CodeViewer was created and a callback was given; it hands
        // the callback the class name that Names.classOf derives from the metric and item.
        if (codeViewer != null && onOpenSource != null) {
            actions.add(Helper.iconButton("source", "Open in the source browser", e -> {
                String v = featureList.getSelectedValue();
                if (v != null) {
                    onOpenSource.accept(Names.classOf(featureName, v));
                }
            }));
        }
        top.add(actions, BorderLayout.EAST);
        p.add(top, BorderLayout.NORTH);

        p.add(Helper.stack(6, detailTitle, detailId, detailMeta), BorderLayout.CENTER);
        return p;
    }

    private JComponent createNoSourcePanel() {
        JPanel p = Helper.transparent(new GridBagLayout());
        JTextArea text = Helper.paragraph(
                "Source code navigation is off for this session. Start a new session with "
                        + "\"Decompile with JADX\" enabled to read the decompiled Java code of each "
                        + "item, with coverage highlights.", AppTheme.font(13f), "Covra.textMuted");
        text.setColumns(30);
        JPanel inner = Helper.stack(10, new JLabel(AppTheme.icon("code", 32, AppTheme::textMuted)),
                Helper.heading("Decompiled sources unavailable"), text);
        inner.setBorder(Helper.padding(20, 24, 20, 24));
        p.add(inner);
        return p;
    }

    private void registerKeys() {
        // Pressing Down in the search field moves focus into the list and selects the first row if
        // none is selected; nothing happens on an empty list.
        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "to-list");
        searchField.getActionMap().put("to-list", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (listModel.getSize() > 0) {
                    featureList.requestFocusInWindow();
                    if (featureList.getSelectedIndex() < 0) {
                        featureList.setSelectedIndex(0);
                    }
                }
            }
        });
    }

    private void setFilter(Filter f) {
        filter = f;
        rebuild();
    }

    // ---- public API ----

    public void refreshList() {
        dirty = true;
        // When hidden, the panel only stays dirty, and the rebuild happens later through addNotify
        // or onShown.
        if (isShowing()) {
            rebuild();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (dirty) {
            // Deferred with invokeLater so the rebuild runs after the current event has finished
            // attaching the panel.
            SwingUtilities.invokeLater(this::rebuild);
        }
    }

    /** Rebuilds the list if it is out of date. */
    public void onShown() {
        if (dirty) {
            rebuild();
        }
    }

    private void rebuild() {
        // Cleared first so a later refreshList while the panel is hidden marks it dirty again.
        dirty = false;
        // Lowercased with the same locale as searchKeys and trimmed, so a query of only spaces
        // matches everything.
        String query = searchField.getText().toLowerCase(Locale.ROOT).trim();
        List<String> result = new ArrayList<>();
        // matching and covered count items that pass the search but ignore the filter, so the
        // segment labels stay stable when switching filters; e.g. 10 items, 4 matching the query,
        // 3 of them covered, gives All 4, Covered 3, Not covered 1.
        int matching = 0;
        int covered = 0;
        for (int i = 0; i < items.length; i++) {
            if (!query.isEmpty() && !searchKeys[i].contains(query)) {
                continue;
            }
            matching++;
            boolean c = model.isCovered(featureName, items[i]);
            if (c) {
                covered++;
            }
            if (filter == Filter.COVERED && !c) {
                continue;
            }
            if (filter == Filter.UNCOVERED && c) {
                continue;
            }
            result.add(items[i]);
        }

        String sort = (String) sortCombo.getSelectedItem();
        // Stable partition: covered and uncovered items go to two lists that are then joined, so
        // each group keeps its alphabetical order.
        if (SORTS[0].equals(sort) || SORTS[1].equals(sort)) {
            boolean coveredFirst = SORTS[0].equals(sort);
            List<String> a = new ArrayList<>();
            List<String> b = new ArrayList<>();
            for (String item : result) {
                (model.isCovered(featureName, item) == coveredFirst ? a : b).add(item);
            }
            a.addAll(b);
            result = a;
        } else if (SORTS[3].equals(sort)) {
            // Newest first coverage comes first; items with no time map to Long.MIN_VALUE and end
            // up last, and List.sort is stable, so ties keep alphabetical order.
            result.sort(Comparator.comparingLong(
                    (String item) -> {
                        Long t = model.firstCoveredAt(featureName, item);
                        return t == null ? Long.MIN_VALUE : t;
                    }).reversed());
        }

        // Selection and viewport are captured before the model is replaced, because removing every
        // row drops the JList selection.
        String selected = featureList.getSelectedValue();
        Rectangle visible = featureList.getVisibleRect();
        // While set, the selection listener ignores the restore; the finally block resets the flag
        // even if the update throws.
        restoringSelection = true;
        try {
            listModel.set(result);
            int index = selected == null ? -1 : result.indexOf(selected);
            if (index >= 0) {
                featureList.setSelectedIndex(index);
            }
            featureList.scrollRectToVisible(visible);
        } finally {
            restoringSelection = false;
        }
        // The previously selected item was filtered out, so the detail goes back to its
        // placeholder.
        if (selected != null && featureList.getSelectedIndex() < 0) {
            showDetail(null);
        }

        allButton.setText("All  " + Helper.number(matching));
        coveredButton.setText("Covered  " + Helper.number(covered));
        uncoveredButton.setText("Not covered  " + Helper.number(matching - covered));
        // Shows the plain count when nothing is hidden, else "Showing n of m"; the two cases below
        // then replace it for an empty metric or an empty result.
        statsLabel.setText(result.size() == items.length
                ? Helper.number(items.length) + " " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT)
                : "Showing " + Helper.number(result.size()) + " of " + Helper.number(items.length));
        if (items.length == 0) {
            statsLabel.setText("This application has no " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + ".");
        } else if (result.isEmpty()) {
            statsLabel.setText("No " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + " match the current filter.");
        }

        // The header summary uses model totals for the whole metric, unaffected by search or
        // filter.
        int total = model.total(featureName);
        ring.setPercent(model.percent(featureName));
        summaryText.setText(Helper.percent(model.percent(featureName)) + " covered");
        summarySub.setText(Helper.number(model.coveredCount(featureName)) + " of " + Helper.number(total)
                + " " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT));

        // Coverage of the restored selection may have changed, so only its status is refreshed,
        // without reloading the source view.
        if (selected != null && featureList.getSelectedIndex() >= 0) {
            updateDetailStatus(selected);
        }
        if (codeViewer != null) {
            codeViewer.refreshCoverage();
        }
    }

    /**
     * Selects one item, clearing the search and filter first so the item is in the list.
     */
    public void reveal(String item) {
        // Clearing the text also restarts the debounce timer, so a second rebuild follows later;
        // the synchronous rebuild below is what makes the item findable right away.
        searchField.setText("");
        // setSelected does not fire the button's action listener, so the filter field is set
        // directly as well.
        allButton.setSelected(true);
        filter = Filter.ALL;
        rebuild();
        int index = listModel.indexOf(item);
        if (index >= 0) {
            // restoringSelection is false here, so this selection triggers showDetail; scrolling
            // is deferred until the list has laid out the new rows.
            featureList.setSelectedIndex(index);
            SwingUtilities.invokeLater(() -> featureList.ensureIndexIsVisible(index));
        }
    }

    private void showDetail(String item) {
        // Placeholder state: hides the pill, and the hint text depends on whether a source viewer
        // exists.
        if (item == null) {
            statusPill.setVisible(false);
            detailTitle.setText("Nothing selected");
            detailId.setText("Select " + articleFor(AppTheme.metricSingular(featureName)) + " "
                    + AppTheme.metricSingular(featureName) + " to see its details"
                    + (codeViewer != null ? " and decompiled source." : "."));
            detailMeta.setText(" ");
            if (codeViewer != null) {
                codeViewer.showEmpty("Select an item to see its decompiled source with coverage highlights.");
            }
            return;
        }
        statusPill.setVisible(true);
        detailTitle.setText(Names.primary(featureName, item));
        // Statement and method items use a monospaced title; other metrics use the semibold font.
        detailTitle.setFont(("statements".equals(featureName) || "methods".equals(featureName))
                ? AppTheme.mono(14f) : AppTheme.semibold(15f));
        detailId.setText(item);
        updateDetailStatus(item);
        if (codeViewer != null) {
            codeViewer.showItem(featureName, item);
        }
    }

    private void updateDetailStatus(String item) {
        boolean covered = model.isCovered(featureName, item);
        statusPill.setText(covered ? "Covered" : "Not covered");
        statusPill.setColors(
                covered ? AppTheme::covered : AppTheme::textSecondary,
                covered ? AppTheme::coveredSoft : AppTheme::surfaceAlt,
                covered ? AppTheme::covered : AppTheme::textMuted);

        // Only methods and statements get a second context line, taken from Names.secondary.
        String context = ("methods".equals(featureName) || "statements".equals(featureName))
                ? Names.secondary(featureName, item) : "";
        String meta;
        if (!covered) {
            meta = "Not executed yet in this session.";
        } else if (model.isRestored(featureName, item)) {
            meta = "Covered in log content recorded before this session.";
        } else {
            // Relies on firstCoveredAt giving a time for every covered item that is not restored.
            Long t = model.firstCoveredAt(featureName, item);
            meta = "First covered at " + new SimpleDateFormat("HH:mm:ss").format(new Date(t))
                    + " (" + Helper.ago(t) + ").";
        }
        // Text is HTML-escaped because the label renders it as HTML; the line break is added only
        // when there is context.
        detailMeta.setText("<html>" + escape(meta)
                + (context.isEmpty() ? "" : "<br>" + escape(context)) + "</html>");
    }

    /**
     * Exports the rows currently listed, so the active search, filter and sort order decide which
     * rows and in what order; a cancelled dialog returns null and exports nothing.
     */
    private void exportCsv() {
        File file = DialogHelper.saveFile(this, "Export " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + " as CSV",
                featureName + "-coverage.csv", "csv");
        if (file == null) {
            return;
        }
        // try-with-resources closes the file; on an IOException the error is shown and the success
        // message is skipped.
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
            out.println("metric,item,covered,first_covered");
            // Times are written in local time without a zone offset; uncovered items get an empty
            // last column.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            for (String item : listModel.items) {
                Long t = model.firstCoveredAt(featureName, item);
                // Only the item is quoted, because item text may contain commas or quotes; covered
                // is written as true or false.
                out.println(featureName + "," + csv(item) + "," + model.isCovered(featureName, item) + ","
                        + (t == null ? "" : iso.format(new Date(t))));
            }
        } catch (IOException e) {
            DialogHelper.showError(this, "Could not write " + file + ": " + e.getMessage());
            return;
        }
        DialogHelper.showInfo(this, "Exported " + Helper.number(listModel.getSize()) + " rows to "
                + file + ".");
    }

    /**
     * Wraps the value in quotes and doubles inner quotes, e.g. a"b becomes "a""b".
     */
    private static String csv(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * The ampersand is replaced first; otherwise "<" would turn into "&lt;" and then into
     * "&amp;lt;".
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String articleFor(String word) {
        // Looks only at the first letter, e.g. "item" gives "an" and "class" gives "a"; an empty
        // word would throw from charAt(0).
        return "aeiou".indexOf(Character.toLowerCase(word.charAt(0))) >= 0 ? "an" : "a";
    }

    /** Mutable list model backing the item list. */
    private static final class ItemsModel extends AbstractListModel<String> {
        /**
         * Replaced as a whole on each set, never edited in place.
         */
        List<String> items = new ArrayList<>();

        /**
         * Keeps the given list itself rather than a copy, and reports the change as removal of all
         * old rows followed by addition of all new ones; rebuild passes a fresh list each time.
         */
        void set(List<String> newItems) {
            int old = items.size();
            items = newItems;
            // The guards avoid firing intervals with an end index of -1 when the old or new list
            // is empty.
            if (old > 0) {
                fireIntervalRemoved(this, 0, old - 1);
            }
            if (!items.isEmpty()) {
                fireIntervalAdded(this, 0, items.size() - 1);
            }
        }

        int indexOf(String item) {
            return items.indexOf(item);
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public String getElementAt(int index) {
            return items.get(index);
        }
    }

    /** The small coverage ring shown next to the percentage in the header. */
    private static final class SummaryRing extends JComponent {
        private double percent;

        SummaryRing() {
            setPreferredSize(new Dimension(48, 48));
        }

        void setPercent(double percent) {
            this.percent = percent;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Helper.antialiased(g);
            // A 2 px inset plus a 44 px diameter fills the 48 by 48 preferred size exactly, drawn
            // with a 6 px stroke in the covered color.
            Helper.paintRing(g2, 2.0, 2.0, 44.0, percent, AppTheme.covered(), 6f);
            g2.dispose();
        }
    }
}
