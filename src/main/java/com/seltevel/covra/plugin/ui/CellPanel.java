/*
 * Renders rows of a list of one metric's element names, with one panel reused for every row: each
 * call to getListCellRendererComponent looks the value up in the model and sets the status icon,
 * the primary and secondary text from Names, and a time column. The code flag, fixed in the
 * constructor, chooses a monospaced font for method and statement elements.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.util.ui.UIUtil;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/** List-cell renderer for the elements of one coverage metric. */
public class CellPanel extends JPanel implements ListCellRenderer<String> {

    private final String metric;
    private final CoverageModel model;
    private final JLabel statusLabel = new JLabel();
    private final JLabel textLabel = Helper.label("", AppTheme.font(13f), "Covra.text");
    private final JLabel contextLabel = Helper.muted("");
    private final JLabel timeLabel = Helper.muted("");
    private final Icon coveredIcon = AppTheme.icon("check-circle", 18, AppTheme::covered);
    private final Icon uncoveredIcon = AppTheme.icon("circle", 18, AppTheme::textMuted);
    private final boolean code;

    public CellPanel(String metric, CoverageModel model) {
        super(new BorderLayout(12, 0));
        this.metric = metric;
        this.model = model;
        // True only for the exact metric names "methods" and "statements".
        this.code = "methods".equals(metric) || "statements".equals(metric);

        setBorder(Helper.padding(6, 12, 6, 14));
        add(statusLabel, BorderLayout.WEST);
        // Two equal rows: the primary name above the secondary context text.
        JPanel texts = Helper.transparent(new GridLayout(2, 1, 0, 1));
        texts.add(textLabel);
        texts.add(contextLabel);
        add(texts, BorderLayout.CENTER);
        add(timeLabel, BorderLayout.EAST);

        textLabel.setFont(code ? AppTheme.mono(12.5f) : AppTheme.font(13.5f));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // The same panel paints every row, so every label must be set on each call; otherwise the
        // previous row's text would show through, which is why the time label is cleared
        // explicitly for uncovered elements.
        boolean isCovered = model.isCovered(metric, value);
        statusLabel.setIcon(isCovered ? coveredIcon : uncoveredIcon);
        textLabel.setText(Names.primary(metric, value));
        contextLabel.setText(Names.secondary(metric, value));

        if (!isCovered) {
            timeLabel.setText("");
        } else if (model.isRestored(metric, value)) {
            // Restored coverage has no first-covered time from this run, so it is labelled
            // "previous run" instead.
            timeLabel.setText("previous run"); // not observed in this sitting
        } else {
            Long t = model.firstCoveredAt(metric, value);
            // A null first-covered time leaves the column blank.
            timeLabel.setText(t == null ? "" : Helper.ago(t));
        }

        // Uncovered elements are dimmed unless their row is selected.
        textLabel.setForeground(!isCovered && !isSelected ? AppTheme.textSecondary() : AppTheme.text());
        contextLabel.setForeground(AppTheme.textMuted());
        timeLabel.setForeground(AppTheme.textMuted());
        // Only selected rows become opaque, so the selection background is painted just for them;
        // the colour itself is chosen by whether the list has focus.
        setOpaque(isSelected);
        setBackground(UIUtil.getListSelectionBackground(list.hasFocus()));
        // Combines the coverage state with the primary name, for example "Covered: " followed by
        // that name.
        getAccessibleContext().setAccessibleName((isCovered ? "Covered: " : "Not covered: ") + textLabel.getText());
        return this;
    }
}
