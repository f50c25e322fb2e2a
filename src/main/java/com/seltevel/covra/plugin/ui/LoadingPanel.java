/*
 * Shows one Row per pipeline Step, in enum order, kept in an EnumMap, and updates the rows as the
 * pipeline reports started, progress, finished, skipped or failed. A single Swing Timer ticks
 * every second and writes the elapsed time of every row whose startedAt is non-zero. startedAt
 * therefore also serves as the running flag: started sets it, and finished and failed reset it to
 * 0. failed stops the timer, marks the still-running rows, shows the message and relabels the
 * button. The onCancel callback itself is the same in both states, so the caller decides what the
 * button does.
 */
package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.session.AnalysisPipeline.Step;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * The loading screen shown while the analysis pipeline runs: one row per step with its state
 * (waiting, running with its progress and time, done, skipped) and a Cancel button. A failure
 * shows its message and turns Cancel into the way back to the setup form.
 */
public class LoadingPanel extends JPanel {

    private final Map<Step, Row> rows = new EnumMap<>(Step.class);
    private final JLabel title;
    private final JTextArea error = Helper.paragraph("", AppTheme.font(13f), "Covra.danger");
    private final JButton cancel;
    /**
     * One timer serves all rows; it is started by started() and only stopped by stop(), which
     * failed() also calls.
     */
    private final Timer clock = new Timer(1000, e -> tickRunning());

    public LoadingPanel(String apkName, Runnable onCancel) {
        super(new GridBagLayout());

        JLabel logo = new JLabel(AppTheme.logo(40));
        title = Helper.title("Analyzing " + apkName);
        JPanel steps = Helper.stack(10);
        for (Step step : Step.values()) {
            Row row = new Row(step);
            rows.put(step, row);
            steps.add(row);
        }
        error.setVisible(false);
        error.setColumns(40);
        // Cancel and "Back to setup" run the same onCancel; only the label differs.
        cancel = Helper.button("Cancel", null, e -> onCancel.run());
        JPanel buttons = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(cancel);

        JPanel card = new Helper.Surface(new BorderLayout());
        card.setBorder(Helper.padding(28, 32, 24, 32));
        card.add(Helper.stack(14, logo, title,
                Helper.secondary("CovRA reads the app and its probes once; large apps can take a minute."),
                Helper.hairline(false), steps, error, buttons), BorderLayout.CENTER);
        add(card);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Fills the whole panel with the theme background; the card inside paints its own surface.
        g.setColor(AppTheme.background());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void started(Step step) {
        Row row = rows.get(step);
        // A non-zero startedAt marks the row as running for tickRunning and failed. The time reads
        // 00:00 until the first tick about a second later.
        row.startedAt = System.currentTimeMillis();
        row.set("refresh", AppTheme::info, "Running\u2026", "00:00");
        clock.start();
    }

    public void progress(Step step, int percent) {
        Row row = rows.get(step);
        // Only the detail text changes; the icon and time set by started stay. For example,
        // percent 42 gives "Running… 42%".
        row.detail.setText("Running\u2026 " + percent + "%");
    }

    public void finished(Step step, String detail) {
        Row row = rows.get(step);
        // Clearing startedAt freezes this row's time, so the last ticked value becomes the final
        // elapsed time. A step that ends within the first second keeps "00:00".
        row.startedAt = 0;
        // An empty detail falls back to "Done".
        row.set("check-circle", AppTheme::covered, detail.isEmpty() ? "Done" : detail, row.time.getText());
    }

    public void skipped(Step step, String reason) {
        // startedAt is not touched here, so a step that never started stays at 0 and the timer
        // ignores it.
        rows.get(step).set("circle", AppTheme::textMuted, "Skipped \u2014 " + reason, "");
    }

    /** Shows why the analysis failed; the button now leads back to the setup form. */
    public void failed(String message) {
        stop();
        for (Row row : rows.values()) {
            // Only rows still running are marked Failed; finished, skipped and waiting rows keep
            // their state.
            if (row.startedAt > 0) {
                row.startedAt = 0;
                row.set("warning", AppTheme::danger, "Failed", row.time.getText());
            }
        }
        title.setText("The analysis failed");
        error.setText(message);
        error.setVisible(true);
        cancel.setText("Back to setup");
        // The error text becomes visible and changes the card's height, so the layout must be
        // redone.
        revalidate();
        repaint();
    }

    /** Stops the clock of the running step. */
    public void stop() {
        // finished() does not stop the timer, so the caller must call this once the pipeline ends.
        clock.stop();
    }

    private void tickRunning() {
        long now = System.currentTimeMillis();
        for (Row row : rows.values()) {
            // The time is computed from wall-clock difference rather than counted ticks, so a late
            // tick still shows the right elapsed time.
            if (row.startedAt > 0) row.time.setText(Helper.duration(now - row.startedAt));
        }
    }

    /** One pipeline step: state icon, label, detail line and elapsed time. */
    private static final class Row extends JPanel {
        private final JLabel icon = new JLabel();
        private final JLabel detail = Helper.muted("Waiting");
        private final JLabel time = Helper.label("", AppTheme.mono(12f), "Covra.textMuted");
        /**
         * Epoch milliseconds when the step started, or 0 when it is not running.
         */
        private long startedAt;

        Row(Step step) {
            super(new BorderLayout(12, 0));
            setOpaque(false);
            icon.setIcon(AppTheme.icon("circle", 18, AppTheme::borderStrong));
            icon.setVerticalAlignment(JLabel.TOP);
            add(icon, BorderLayout.WEST);
            add(Helper.stack(2, Helper.label(step.label, AppTheme.font(13.5f), "Covra.text"), detail),
                    BorderLayout.CENTER);
            add(time, BorderLayout.EAST);
        }

        /**
         * Replaces icon, detail and time together, so every state change sets all three.
         */
        void set(String iconName, Supplier<Color> color, String text, String elapsed) {
            icon.setIcon(AppTheme.icon(iconName, 18, color));
            detail.setText(text);
            time.setText(elapsed);
        }
    }
}
