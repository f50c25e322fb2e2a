/*
 * Builds the session's top bar: a left group with the logo, brand, a separator, an app icon and
 * the target app's name over its metadata, and a right group with the status pill, clock and
 * elapsed time, a separator, an Export button and a New session button. Each group sits in a
 * centring wrapper on one side of a BorderLayout. The status field and the pulseOn flag are shared
 * by the pill's dot-colour supplier and a 700 ms Swing timer, which runs only between addNotify
 * and removeNotify. Callers push state in through setApp, setStatus, setElapsed and
 * setExportEnabled.
 */
package com.seltevel.covra.plugin.ui;

import com.seltevel.covra.session.AppInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/** The top bar: brand, target app, session status, elapsed time and actions. */
public class Bar extends JPanel {

    /** The session state shown in the status pill. */
    public enum Status {
        /**
         * Each constant pairs its pill label with a colour supplier, so the dot colour is looked
         * up from the theme on every call rather than fixed when the enum loads.
         */
        PREPARING("Preparing", AppTheme::info),
        WAITING("Waiting for logs", AppTheme::warning),
        WATCHING("Watching", AppTheme::textMuted),
        LIVE("Live", AppTheme::covered),
        DISCONNECTED("Device disconnected", AppTheme::danger);

        final String label;
        final Supplier<Color> color;

        Status(String label, Supplier<Color> color) {
            this.label = label;
            this.color = color;
        }
    }

    private final JLabel appName = Helper.label(" ", AppTheme.semibold(13.5f), "Covra.text");
    private final JLabel appMeta = Helper.label(" ", AppTheme.font(11.5f), "Covra.textMuted");
    /**
     * The initial text matches the label of PREPARING, the initial status, so the pill is
     * consistent before the first setStatus call.
     */
    private final Helper.Pill statusPill =
            new Helper.Pill("Preparing", AppTheme::text, AppTheme::surfaceAlt);
    private final JLabel timer = Helper.label("00:00", AppTheme.mono(12.5f), "Covra.textSecondary");
    private final JButton exportButton;

    /**
     * Read by the dot-colour lambda and the pulse timer, so it must change only through setStatus,
     * which also updates the pill text.
     */
    private Status status = Status.PREPARING;
    /**
     * Flipped on every pulse tick whatever the status, but it only changes the drawing while the
     * status is LIVE.
     */
    private boolean pulseOn = true;
    private final Timer pulse;

    public Bar(Runnable onExport, Runnable onNewSession) {
        super(new BorderLayout());
        setOpaque(false);
        setBorder(Helper.line(0, 0, 1, 0, 0, 16, 0, 12));
        setPreferredSize(new Dimension(0, 56));

        // Brand.
        JPanel left = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel logo = new JLabel(AppTheme.logo(30));
        logo.setBorder(Helper.padding(0, 0, 0, 10));
        left.add(logo);
        left.add(Helper.label("CovRA", AppTheme.semibold(16f), "Covra.text"));
        JComponent sep = Helper.hairline(true);
        sep.setPreferredSize(new Dimension(1, 26));
        JPanel sepWrap = Helper.transparent(new FlowLayout(FlowLayout.CENTER, 16, 0));
        sepWrap.add(sep);
        left.add(sepWrap);
        JLabel appIcon = new JLabel(AppTheme.icon("android", 18, AppTheme::accent));
        appIcon.setBorder(Helper.padding(0, 0, 0, 10));
        left.add(appIcon);
        left.add(Helper.stack(1, appName, appMeta));
        add(center(left), BorderLayout.WEST);

        // Status, timer and actions.
        JPanel right = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        // Only when LIVE and pulseOn is false does the dot drop to alpha 90; with 700 ms ticks the
        // live dot blinks on a 1.4 s cycle, and every other status keeps a solid dot.
        statusPill.withDot(() -> !pulseOn && status == Status.LIVE
                ? AppTheme.withAlpha(status.color.get(), 90) : status.color.get());
        right.add(statusPill);
        JLabel clock = new JLabel(AppTheme.icon("clock", 15, AppTheme::textMuted));
        clock.setBorder(Helper.padding(0, 10, 0, 0));
        right.add(clock);
        timer.setToolTipText("Session duration");
        right.add(timer);
        JComponent sep2 = Helper.hairline(true);
        sep2.setPreferredSize(new Dimension(1, 22));
        JPanel sep2Wrap = Helper.transparent(new FlowLayout(FlowLayout.CENTER, 10, 0));
        sep2Wrap.add(sep2);
        right.add(sep2Wrap);
        // The Export button is kept in a field so setExportEnabled can toggle it; the New session
        // button needs no later access.
        exportButton = Helper.toolbarButton("Export", "export", "Export a coverage report", e -> onExport.run());
        right.add(exportButton);
        right.add(Helper.button("New session", "plus", e -> onNewSession.run()));
        add(center(right), BorderLayout.EAST);

        // The pulse runs only while the bar is displayable.
        pulse = new Timer(700, e -> {
            pulseOn = !pulseOn;
            if (status == Status.LIVE) statusPill.repaint();
        });
    }

    @Override public void addNotify() {
        super.addNotify();
        pulse.start();
    }

    @Override public void removeNotify() {
        // Stopping before super.removeNotify means no tick reaches a bar that has left the
        // displayed hierarchy.
        pulse.stop();
        super.removeNotify();
    }

    /** Centers a component vertically inside the bar. */
    private static JComponent center(JComponent c) {
        // A GridBagLayout with one child and default constraints keeps that child at its preferred
        // size and centres it in both directions.
        JPanel wrap = Helper.transparent(new GridBagLayout());
        wrap.add(c);
        return wrap;
    }

    /** Returns the keyboard shortcut label for the running platform. */
    static String shortcut(String key) {
        // The empty default covers a missing os.name property; for key "K" this gives "⌘K" on
        // macOS and "Ctrl+K" elsewhere.
        boolean mac = System.getProperty("os.name", "").toLowerCase().contains("mac");
        return (mac ? "⌘" : "Ctrl+") + key;
    }

    @Override protected void paintComponent(Graphics g) {
        // Fills the whole bounds with the sidebar colour without calling super, so the bar still
        // has a background even though it is marked non-opaque.
        g.setColor(AppTheme.sidebar());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Shows the target app and the APK it came from. */
    public void setApp(AppInfo app, String apkName) {
        // Falls back to the APK name when the package name is empty.
        appName.setText(app.packageName.isEmpty() ? apkName : app.packageName);
        StringBuilder meta = new StringBuilder();
        if (!app.versionName.isEmpty()) meta.append("v").append(app.versionName).append("  \u00b7  ");
        // The API range appears only when targetSdk is positive, but minSdk is printed as it is;
        // with version "2.1", minSdk 24, targetSdk 34 and "app.apk" the line reads "v2.1  ·  API
        // 24–34  ·  app.apk".
        if (app.targetSdk > 0) meta.append("API ").append(app.minSdk).append("\u2013").append(app.targetSdk).append("  \u00b7  ");
        meta.append(apkName);
        appMeta.setText(meta.toString());
    }

    public void setStatus(Status status, String detail) {
        this.status = status;
        // A null detail shows the bare label and clears the tooltip; LIVE with "3 events" shows
        // "Live · 3 events".
        statusPill.setText(detail == null ? status.label : status.label + " \u00b7 " + detail);
        statusPill.setToolTipText(detail);
        statusPill.repaint();
    }

    public void setElapsed(long millis) {
        // Replaces the "00:00" placeholder with whatever Helper.duration produces for the given
        // milliseconds.
        timer.setText(Helper.duration(millis));
    }

    public void setExportEnabled(boolean enabled) {
        exportButton.setEnabled(enabled);
    }
}
