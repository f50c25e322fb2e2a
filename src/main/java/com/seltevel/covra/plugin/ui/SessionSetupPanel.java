/*
 * Builds a two-pane Swing form for configuring a coverage session: a sidebar of recent sessions
 * read from Settings, and a scrolling form for the APK, log source, log identifier and analysis
 * options. Values enter the widgets through fill(), from a prefill, the last session or defaults,
 * and leave through collect(). validate() checks the collected config before start() saves the
 * tool paths and passes it to the onStart callback. JADX and adb are looked up on SwingWorker
 * background threads, and their done() methods update the status labels and device list on the
 * event thread. The jadxPath and adbPath fields hold the executables found, and are empty when
 * none was found.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jordansamhi.androspecter.printers.Writer;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;
import com.seltevel.covra.session.ToolLocator;
import com.seltevel.covra.utils.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Form to configure and start a coverage session. */
public class SessionSetupPanel extends JPanel {

    /**
     * Receives the validated config when the user starts a session; start() is the only caller.
     */
    private final Consumer<SessionConfig> onStart;

    /**
     * Each FileField pairs a text field with a Browse button; the Kind chooses an open, save or
     * folder dialog, and the last argument filters the open dialog by extension.
     */
    private final FileField apkField = new FileField("file", "Select the instrumented APK",
            FileField.Kind.OPEN, "apk");
    /**
     * Log path used when the source is a log file; fill() and collect() keep it separate from
     * captureField so each source keeps its own path.
     */
    private final FileField logField = new FileField("log", "Select or create the log file",
            FileField.Kind.SAVE, null);
    /**
     * Destination for logs captured over adb; updateSource() proposes a timestamped name here when
     * it is empty.
     */
    private final FileField captureField = new FileField("log", "Choose where to save the captured log",
            FileField.Kind.SAVE, null);
    private final FileField platformsField = new FileField("folder", "Select the Android SDK platforms folder",
            FileField.Kind.FOLDER, null);
    /**
     * Defaults to ANDROLOG; fill() restores this default whenever a config has no identifier.
     */
    private final JTextField logIdField = Helper.textField("ANDROLOG");

    /**
     * These two segment buttons choose the log source; collect() treats "adb selected" as ADB and
     * anything else as FILE.
     */
    private final JToggleButton fileSourceButton = new Helper.SegmentButton("Log file");
    private final JToggleButton adbSourceButton = new Helper.SegmentButton("Capture with adb");

    /**
     * Index 0 always holds a placeholder entry ("Any connected device" or "No adb available");
     * later entries have the form "serial  ·  model", or the bare serial.
     */
    private final JComboBox<String> deviceCombo = new JComboBox<>();
    private final ToggleSwitch clearLogcatSwitch = new ToggleSwitch(true);

    private final ToggleSwitch librariesSwitch = new ToggleSwitch(true);
    private final ToggleSwitch jadxSwitch = new ToggleSwitch(true);
    private final ToggleSwitch cacheSwitch = new ToggleSwitch(true);

    private final JLabel jadxStatus = Helper.muted("Looking for JADX…");
    private final JLabel adbStatus = Helper.muted("Looking for adb…");
    private final JLabel platformsStatus = Helper.muted(" ");

    /**
     * Holds a single space instead of being empty, probably so the footer keeps its height when
     * there is no error.
     */
    private final JLabel errorLabel = Helper.label(" ", AppTheme.font(12.5f), "Covra.danger");

    /**
     * Only one of these two panels is visible at a time; updateSource() switches them to match the
     * selected source button.
     */
    private final JPanel fileSourcePanel = Helper.transparent(new BorderLayout());
    private final JPanel adbSourcePanel = Helper.transparent(new BorderLayout());

    /**
     * Filled from the recent sessions in Settings by reloadRecent(); the list and the recentEmpty
     * text are shown in turn depending on whether the model is empty.
     */
    private final DefaultListModel<SessionConfig> recentModel = new DefaultListModel<>();
    private final JList<SessionConfig> recentList = new JList<>(recentModel);
    private final JTextArea recentEmpty = Helper.paragraph(
            "No previous sessions yet. Sessions you start are listed here so you can "
                    + "resume them with the same settings in one click.",
            AppTheme.font(12.5f), "Covra.textMuted");

    /**
     * Empty until detection finds a JADX executable that reports a version; start() saves it to
     * Settings only when it is non-empty.
     */
    private String jadxPath = "";
    /**
     * Empty means adb was not found; refreshDevices() and validate() both branch on that.
     */
    private String adbPath = "";

    /**
     * Building both panes first makes every widget exist before fill() writes into it;
     * detectTools() runs last because its callback calls refreshDevices(), which reads the form.
     */
    public SessionSetupPanel(SessionConfig prefill, Consumer<SessionConfig> onStart) {
        super(new BorderLayout());
        this.onStart = onStart;

        add(createBrandPane(), BorderLayout.WEST);
        add(createFormPane(), BorderLayout.CENTER);

        // Priority order: explicit prefill, then the lastSession stored in Settings, then
        // defaults() with only the IDE's platforms folder set.
        SessionConfig initial = prefill != null ? prefill : Settings.v().lastSession();
        fill(initial != null ? initial : defaults());
        detectTools();
    }

    /**
     * Paints the theme background over the whole panel and does not call super, so the background
     * colour comes from the theme and not from the look-and-feel.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(AppTheme.background());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // --------------------------------------------------------------------------------------
    // Layout
    // --------------------------------------------------------------------------------------

    /** Left pane with the CovRA brand and the recent sessions. */
    private JComponent createBrandPane() {
        // Sidebar width is scaled for HiDPI; a preferred height of 0 lets BorderLayout.WEST
        // stretch the pane vertically.
        JPanel pane = Helper.panel(new BorderLayout(), "Covra.sidebar");
        pane.setPreferredSize(new Dimension(JBUI.scale(300), 0));
        pane.setBorder(Helper.line(0, 0, 0, 1, 32, 28, 20, 24));

        JPanel brand = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel logo = new JLabel(AppTheme.logo(56));
        logo.setBorder(Helper.padding(0, 0, 0, 12));
        brand.add(logo);
        JPanel brandText = Helper.stack(2,
                Helper.label("CovRA", AppTheme.semibold(26f), "Covra.text"),
                Helper.secondary("Coverage Results Analyzer"));
        brand.add(brandText);

        JTextArea tagline = Helper.paragraph(
                "Live code coverage for Android testing. Point CovRA at an AndroLog-instrumented "
                        + "app, test it, and watch statements, methods, classes and screens light up.",
                AppTheme.font(13f), "Covra.textSecondary");
        tagline.setBorder(Helper.padding(18, 0, 26, 0));

        JPanel top = Helper.stack(0, brand, tagline, Helper.caption("Recent sessions"));

        recentList.setCellRenderer(new RecentRenderer());
        recentList.setOpaque(false);
        recentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        recentList.setBackground(AppTheme.sidebar());
        // A single click loads the session into the form, and a double click also starts it; a
        // right click opens the context menu instead.
        recentList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns the nearest row even for clicks below the last one, so
                // the cell-bounds check ignores clicks on empty list space.
                int index = recentList.locationToIndex(e.getPoint());
                if (index < 0 || !recentList.getCellBounds(index, index).contains(e.getPoint())) return;
                SessionConfig config = recentModel.get(index);
                if (SwingUtilities.isRightMouseButton(e)) {
                    showRecentMenu(config, e);
                } else {
                    fill(config);
                    // The second click of a double click arrives with getClickCount() == 2 after
                    // fill() has run again, so start() validates the same values the user sees.
                    if (e.getClickCount() == 2) start();
                }
            }
        });
        recentList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                SessionConfig config = recentList.getSelectedValue();
                if (config == null) return;
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Consumed so that the panel's own Enter binding does not start a second session.
                    e.consume();
                    fill(config);
                    start();
                } else if (e.getKeyCode() == KeyEvent.VK_DELETE
                        || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    // Delete and Backspace both remove the selected session from Settings and
                    // rebuild the list.
                    forget(config);
                }
            }
        });

        JPanel recentPanel = new Helper.ScrollablePanel(new BorderLayout());
        recentPanel.add(recentList, BorderLayout.NORTH);
        recentEmpty.setBorder(Helper.padding(8, 0, 0, 0));
        recentPanel.add(recentEmpty, BorderLayout.CENTER);
        // Sets the list and empty-text visibility before the pane is first shown.
        reloadRecent();

        JScrollPane recentScroll = Helper.scroll(recentPanel);
        recentScroll.setBorder(Helper.padding(8, 0, 0, 0));

        JPanel bottom = Helper.transparent(new BorderLayout());
        bottom.add(Helper.muted("Version 1.0.0"), BorderLayout.WEST);

        pane.add(top, BorderLayout.NORTH);
        pane.add(recentScroll, BorderLayout.CENTER);
        pane.add(bottom, BorderLayout.SOUTH);
        return pane;
    }

    /** Right pane with the session form and the start button. */
    private JComponent createFormPane() {
        // ScrollablePanel is given a null layout here and a vertical BoxLayout on the next line,
        // because BoxLayout needs the container reference.
        JPanel form = new Helper.ScrollablePanel(null);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBorder(Helper.padding(32, 36, 24, 36));

        form.add(left(Helper.title("New session")));
        form.add(Box.createVerticalStrut(4));
        form.add(left(Helper.paragraph(
                "Choose what to analyze and where coverage logs come from. "
                        + "Your choices are remembered for next time.",
                AppTheme.font(13f), "Covra.textSecondary")));
        form.add(Box.createVerticalStrut(22));

        // Application
        Helper.Surface app = section("Application", "android");
        addRow(app, "Instrumented APK", apkField,
                "The APK produced by AndroLog's instrumentation.");
        form.add(left(app));
        form.add(Box.createVerticalStrut(14));

        // Coverage logs
        Helper.Surface logs = section("Coverage logs", "log");

        JPanel segmented = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        segmented.add(Helper.segmented(fileSourceButton, adbSourceButton));
        fileSourceButton.addActionListener(e -> updateSource());
        adbSourceButton.addActionListener(e -> updateSource());
        // Cast to JComponent selects the overload that takes a hint component, so this row has no
        // hint beneath it.
        addRow(logs, "Log source", segmented, (JComponent) null);

        JPanel fileRows = rowsPanel();
        addRow(fileRows, "Log file", logField,
                "Where logcat output is written, e.g. adb logcat -s <identifier> > logs.txt. "
                        + "It may be created later.");
        fileSourcePanel.add(fileRows);

        JPanel adbRows = rowsPanel();
        // The prototype value fixes the combo's preferred width, so it does not resize as the
        // device entries change.
        deviceCombo.setPrototypeDisplayValue("emulator-5554  ·  sdk gphone64 arm64 ··········");
        JPanel deviceRow = Helper.transparent(new BorderLayout(8, 0));
        deviceRow.add(deviceCombo, BorderLayout.CENTER);
        // Refresh re-runs the adb device listing, and keeps the current selection when that device
        // is still present.
        JButton refresh = Helper.iconButton("refresh", "Refresh devices", e -> refreshDevices());
        deviceRow.add(refresh, BorderLayout.EAST);
        // The adb status label is the hint under the device row, so detection messages appear
        // right below the combo.
        addRow(adbRows, "Device", deviceRow, adbStatus);
        addRow(adbRows, "Save log to", captureField,
                "CovRA appends the device's AndroLog output to this file.");
        addSwitchRow(adbRows, clearLogcatSwitch, "Clear the device log first",
                "Start from an empty logcat buffer on the device.");
        adbSourcePanel.add(adbRows);

        // Both source panels are added; updateSource() hides one of them, so only the rows for the
        // active source take space.
        logs.add(fullRow(fileSourcePanel));
        logs.add(fullRow(adbSourcePanel));

        addRow(logs, "Log identifier", logIdField,
                "The tag passed to AndroLog with -l when instrumenting the APK.");
        form.add(left(logs));
        form.add(Box.createVerticalStrut(14));

        // Analysis options
        Helper.Surface analysis = section("Analysis", "settings");
        addRow(analysis, "Android platforms", platformsField, platformsStatus);
        // Any edit to the platforms path, typed or browsed, re-runs validatePlatforms() through
        // the FileField document listener.
        platformsField.setOnChange(this::validatePlatforms);

        addSwitchRow(analysis, librariesSwitch, "Include library code",
                "Count third-party libraries (androidx, Google, Kotlin…) in coverage metrics.");
        JPanel jadxBox = addSwitchRow(analysis, jadxSwitch, "Decompile with JADX",
                "Browse the decompiled Java sources with coverage highlights.");
        // The JADX status line is added under the switch description, which is why addSwitchRow
        // returns its text panel.
        jadxBox.add(jadxStatus);
        addSwitchRow(analysis, cacheSwitch, "Reuse previous analysis",
                "Skip the static analysis when this APK was analyzed before.");
        form.add(left(analysis));

        JScrollPane scroll = Helper.scroll(form);
        // Each time the panel becomes visible the form scrolls back to the top; invokeLater defers
        // this until after the pending layout, which could otherwise move the scroll position
        // again.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
            }
        });

        // Start button under the scroll pane: the form scrolls, the action stays visible
        JPanel footer = Helper.panel(new BorderLayout(12, 0), "Covra.background");
        footer.setBorder(Helper.line(1, 0, 0, 0, 14, 36, 14, 36));
        footer.add(errorLabel, BorderLayout.CENTER);
        JPanel buttons = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        JButton start = Helper.primaryButton("Start session", "play", e -> start());
        buttons.add(start);
        footer.add(buttons, BorderLayout.EAST);
        // Enter anywhere inside the panel starts a session; the recent list consumes its own Enter
        // so that both handlers do not fire.
        registerKeyboardAction(e -> start(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        JPanel pane = Helper.panel(new BorderLayout(), "Covra.background");
        pane.add(scroll, BorderLayout.CENTER);
        pane.add(footer, BorderLayout.SOUTH);
        return pane;
    }

    /**
     * Creates a card with an icon heading; callers add rows below the 10px strut, and the card is
     * stacked vertically.
     */
    private Helper.Surface section(String title, String icon) {
        Helper.Surface s = new Helper.Surface(null);
        s.setLayout(new BoxLayout(s, BoxLayout.Y_AXIS));
        s.setBorder(Helper.padding(16, 20, 12, 20));
        JLabel t = Helper.heading(title);
        t.setIcon(AppTheme.icon(icon, 18, AppTheme::accent));
        t.setIconTextGap(10);
        s.add(left(t));
        s.add(Box.createVerticalStrut(10));
        return s;
    }

    private static JPanel rowsPanel() {
        JPanel p = Helper.transparent(null);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    /**
     * BoxLayout widens a child only up to its maximum size, so Surface cards get an unbounded
     * maximum to fill the form width while other components just align left.
     */
    private static JComponent left(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (c instanceof Helper.Surface) {
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        }
        return c;
    }

    /**
     * Unlike left(), this keeps the component's own maximum size and only fixes alignment, so the
     * source panels line up with the other rows.
     */
    private static JComponent fullRow(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    /**
     * Wraps a text hint as a muted paragraph; a null hint becomes a null component, which adds no
     * hint at all.
     */
    private static void addRow(JPanel parent, String label, JComponent field, String hint) {
        addRow(parent, label, field, hint == null
                ? null : Helper.paragraph(hint, AppTheme.font(12f), "Covra.textMuted"));
    }

    private static void addRow(JPanel parent, String label, JComponent field, JComponent hint) {
        JPanel row = Helper.transparent(new BorderLayout(16, 0));
        JLabel l = Helper.label(label, AppTheme.font(13f), "Covra.textSecondary");
        // The fixed 150px label width creates the left column that addSwitchRow's 150px spacer
        // lines up with.
        l.setPreferredSize(new Dimension(150, 30));
        l.setVerticalAlignment(SwingConstants.TOP);
        l.setBorder(Helper.padding(6, 0, 0, 0));
        row.add(l, BorderLayout.WEST);

        JPanel right = Helper.stack(4, field);
        if (hint != null) {
            right.add(Box.createVerticalStrut(4));
            hint.setAlignmentX(Component.LEFT_ALIGNMENT);
            right.add(hint);
        }
        row.add(right, BorderLayout.CENTER);
        row.setBorder(Helper.padding(4, 0, 4, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        parent.add(row);
    }

    /** Adds a toggle row; returns the text panel so callers can append to it. */
    private static JPanel addSwitchRow(JPanel parent, ToggleSwitch toggle, String title, String description) {
        JPanel row = Helper.transparent(new BorderLayout(16, 0));
        JPanel spacer = Helper.transparent(null);
        spacer.setPreferredSize(new Dimension(150, 10));
        row.add(spacer, BorderLayout.WEST);

        JPanel text = Helper.stack(2,
                Helper.label(title, AppTheme.font(13f), "Covra.text"),
                Helper.paragraph(description, AppTheme.font(12f), "Covra.textMuted"));

        JPanel content = Helper.transparent(new BorderLayout(12, 0));
        JPanel toggleWrap = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 2));
        toggleWrap.add(toggle);
        // The switch has no visible text of its own, so the row title serves as its accessible
        // name.
        toggle.getAccessibleContext().setAccessibleName(title);
        content.add(toggleWrap, BorderLayout.WEST);
        content.add(text, BorderLayout.CENTER);
        row.add(content, BorderLayout.CENTER);

        row.setBorder(Helper.padding(5, 0, 5, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Clicking the text toggles the switch too
        text.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the text flips the switch only while it is enabled, so a disabled JADX
                // switch cannot be turned on by clicking its description.
                if (toggle.isEnabled()) toggle.setSelected(!toggle.isSelected());
            }
        });
        parent.add(row);
        return text;
    }

    // --------------------------------------------------------------------------------------
    // State
    // --------------------------------------------------------------------------------------

    private SessionConfig defaults() {
        // Only the platforms folder is pre-set; every other value is whatever SessionConfig's
        // constructor gives.
        SessionConfig c = new SessionConfig();
        c.platformsPath = IdeSdk.platformsFolder();
        return c;
    }

    /**
     * Writes every widget from the config, and clears the error text so a previous validation
     * message does not stay after loading a recent session.
     */
    private void fill(SessionConfig c) {
        apkField.setPath(c.apkPath);
        // The config has one logPath; it goes into the field of its own source, and the other
        // field is cleared.
        logField.setPath(c.logSource == SessionConfig.LogSource.FILE ? c.logPath : "");
        captureField.setPath(c.logSource == SessionConfig.LogSource.ADB ? c.logPath : "");
        // A missing or empty platforms path falls back to the folder the IDE SDK reports.
        platformsField.setPath(c.platformsPath != null && !c.platformsPath.isEmpty()
                ? c.platformsPath : IdeSdk.platformsFolder());
        logIdField.setText(c.logIdentifier != null && !c.logIdentifier.isEmpty()
                ? c.logIdentifier : "ANDROLOG");
        librariesSwitch.setSelected(c.includeLibraries);
        jadxSwitch.setSelected(c.useJadx);
        cacheSwitch.setSelected(c.useCache);
        clearLogcatSwitch.setSelected(c.clearLogcat);

        (c.logSource == SessionConfig.LogSource.ADB ? adbSourceButton : fileSourceButton)
                .setSelected(true);
        if (c.adbSerial != null && !c.adbSerial.isEmpty()) {
            // Applies only to devices already in the combo; if the list is empty or still the "No
            // adb available" model, selectDevice() leaves the selection unchanged.
            selectDevice(c.adbSerial);
        }
        // Called after the source button changes so that the visible panel and the default capture
        // path match the loaded source.
        updateSource();
        validatePlatforms();
        errorLabel.setText(" ");
    }

    /**
     * Builds a fresh config from the widgets without validating; paths and identifier are trimmed,
     * and the caller must run validate() before using it.
     */
    private SessionConfig collect() {
        SessionConfig c = new SessionConfig();
        c.apkPath = apkField.getPath();
        c.logSource = adbSourceButton.isSelected()
                ? SessionConfig.LogSource.ADB : SessionConfig.LogSource.FILE;
        c.logPath = c.logSource == SessionConfig.LogSource.ADB
                ? captureField.getPath() : logField.getPath();
        c.platformsPath = platformsField.getPath();
        c.logIdentifier = logIdField.getText().trim();
        c.includeLibraries = librariesSwitch.isSelected();
        // A disabled JADX switch counts as off even when it still shows as selected.
        c.useJadx = jadxSwitch.isSelected() && jadxSwitch.isEnabled();
        c.useCache = cacheSwitch.isSelected();
        c.clearLogcat = clearLogcatSwitch.isSelected();
        Object device = deviceCombo.getSelectedItem();
        // Index 0 is the placeholder, so it gives an empty serial; otherwise the text before the
        // first whitespace is the serial, e.g. "emulator-5554  ·  Pixel" gives "emulator-5554".
        c.adbSerial = device == null || deviceCombo.getSelectedIndex() == 0
                ? "" : device.toString().split("\\s")[0];
        return c;
    }

    /**
     * Shows the panel for the selected source and, on switching to adb with no capture path,
     * proposes one under Constants.LOGS_FOLDER.
     */
    private void updateSource() {
        boolean adb = adbSourceButton.isSelected();
        fileSourcePanel.setVisible(!adb);
        adbSourcePanel.setVisible(adb);
        if (adb && captureField.getPath().isEmpty()) {
            // Takes the APK file name without its .apk suffix, e.g. /x/app-debug.apk gives
            // app-debug, and uses "capture" when no APK is set; the file becomes
            // app-debug-<yyyyMMdd-HHmm>.log.
            String name = apkField.getPath().isEmpty()
                    ? "capture" : new File(apkField.getPath()).getName().replaceAll("\\.apk$", "");
            captureField.setPath(Constants.LOGS_FOLDER + File.separator
                    + name + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".log");
        }
    }

    /**
     * Refreshes the hint under the platforms field: a muted example for an empty path, a muted
     * count for a valid folder, and a danger-coloured message otherwise.
     */
    private void validatePlatforms() {
        String p = platformsField.getPath();
        if (p.isEmpty()) {
            platformsStatus.setText("Usually <Android SDK>/platforms, e.g. ~/Library/Android/sdk/platforms.");
            platformsStatus.setForeground(AppTheme.color("Covra.textMuted"));
        } else if (ToolLocator.isPlatformsFolder(new File(p))) {
            // Counts entries whose names start with "android-"; listFiles returns null on an I/O
            // error, which is shown as 0.
            File[] versions = new File(p).listFiles(file -> file.getName().startsWith("android-"));
            platformsStatus.setText("Found " + (versions == null ? 0 : versions.length) + " platform versions.");
            platformsStatus.setForeground(AppTheme.color("Covra.textMuted"));
        } else {
            platformsStatus.setText("No android-XX/android.jar found in this folder.");
            platformsStatus.setForeground(AppTheme.color("Covra.danger"));
        }
    }

    // --------------------------------------------------------------------------------------
    // Tool detection
    // --------------------------------------------------------------------------------------

    private void detectTools() {
        // The lookups may run external processes, so they run on a worker thread; doInBackground
        // returns the jadx path, its version or null, and the adb path.
        new SwingWorker<String[], Void>() {
            @Override
            protected String[] doInBackground() {
                String jadx = ToolLocator.findJadx(Settings.v().jadxPath);
                String version = jadx.isEmpty() ? null : ToolLocator.jadxVersion(jadx);
                // A stored adb path in Settings takes precedence; otherwise the IDE SDK's adb
                // location is the starting point for the search.
                String adb = ToolLocator.findAdb(Settings.v().adbPath.isEmpty()
                        ? IdeSdk.adb() : Settings.v().adbPath);
                return new String[]{jadx, version, adb};
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows failures from doInBackground; the catch below then leaves the
                    // JADX and adb labels on their "Looking for…" text.
                    String[] r = get();
                    Writer.v().pinfo("JADX: " + (r[1] != null ? r[0] + " (" + r[1] + ")" : "not found")
                            + ", Java for tools: " + ToolLocator.usableJavaHome()
                            + ", adb: " + (r[2].isEmpty() ? "not found" : r[2]));
                    // JADX counts as found only when a version was read, so a path that does not
                    // run is treated as missing.
                    setJadx(r[1] != null ? r[0] : "", r[1]);
                    adbPath = r[2];
                    // Must follow the adbPath assignment, because refreshDevices() reads adbPath
                    // to choose between the warning and the device listing.
                    refreshDevices();
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /**
     * Records the JADX path and updates the switch and status; an empty path disables the switch,
     * turns it off and shows a locate link.
     */
    private void setJadx(String path, String version) {
        jadxPath = path;
        boolean found = !path.isEmpty();
        jadxSwitch.setEnabled(found);
        if (found) {
            jadxStatus.setText("JADX " + version + "  ·  " + path);
            jadxStatus.setForeground(AppTheme.color("Covra.textMuted"));
            jadxStatus.setCursor(Cursor.getDefaultCursor());
        } else {
            jadxSwitch.setSelected(false);
            jadxStatus.setText("<html>JADX not found. <a href='#'>Locate the jadx executable…</a></html>");
            jadxStatus.setForeground(AppTheme.color("Covra.warning"));
            jadxStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Removes existing listeners before adding one, so repeated not-found calls leave only
            // one click handler on the link.
            for (MouseListener l : jadxStatus.getMouseListeners()) {
                jadxStatus.removeMouseListener(l);
            }
            jadxStatus.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    locateJadx();
                }
            });
        }
    }

    /**
     * Lets the user pick a JADX executable by hand; the file is accepted only when asking it for
     * its version succeeds.
     */
    private void locateJadx() {
        File chosen = DialogHelper.chooseFile(this,
                "Locate the jadx executable (jadx/bin/jadx)", false, null, null);
        if (chosen == null) return;
        String path = chosen.getAbsolutePath();
        String version = ToolLocator.jadxVersion(path);
        if (version == null) {
            // The error text depends on whether a usable Java installation was found, pointing to
            // installing Java or to picking the jadx launcher.
            DialogHelper.showError(this, "CovRA could not run this file as JADX (\"jadx --version\" failed)."
                    + "\n\n" + (ToolLocator.usableJavaHome() == null
                        ? "No Java installation was found to run JADX. Install Java 11 or "
                            + "newer, or set JAVA_HOME."
                        : "Select the jadx launcher inside the JADX folder: jadx/bin/jadx "
                            + "(jadx.bat on Windows)."));
            return;
        }
        // Saved at once so the choice is kept even if no session is started.
        Settings.v().jadxPath = path;
        Settings.v().save();
        setJadx(path, version);
        // setJadx() leaves the switch selection as it was, so the switch is turned on explicitly
        // after a successful locate.
        jadxSwitch.setSelected(true);
    }

    /**
     * Without adb the combo gets the single "No adb available" entry; otherwise devices are listed
     * in the background.
     */
    private void refreshDevices() {
        if (adbPath.isEmpty()) {
            adbStatus.setText("adb not found. Install the Android SDK platform-tools or set ANDROID_HOME.");
            adbStatus.setForeground(AppTheme.color("Covra.warning"));
            deviceCombo.setModel(new DefaultComboBoxModel<>(new String[]{"No adb available"}));
            return;
        }
        // The current serial is read before the model is replaced, so the user's choice can be
        // selected again afterwards.
        String previous = collect().adbSerial;
        new SwingWorker<List<String[]>, Void>() {
            @Override
            protected List<String[]> doInBackground() {
                return ToolLocator.adbDevices(adbPath);
            }

            @Override
            protected void done() {
                try {
                    List<String[]> devices = get();
                    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                    model.addElement("Any connected device");
                    for (String[] d : devices) {
                        // Each device is a serial and model pair; an empty model gives a bare
                        // serial entry, which selectDevice() matches with equals().
                        model.addElement(d[0] + (d[1].isEmpty() ? "" : "  ·  " + d[1]));
                    }
                    deviceCombo.setModel(model);
                    // A previous serial no longer connected is added back as a bare entry by
                    // selectDevice(), since the model starts with "Any".
                    selectDevice(previous);
                    // With no devices the text explains that capture waits for one; otherwise it
                    // shows the count, with a plural s above 1, and the adb path.
                    adbStatus.setText(devices.isEmpty()
                            ? "No device connected yet — capture starts as soon as one is."
                            : devices.size() + " device" + (devices.size() > 1 ? "s" : "")
                                + " connected  ·  " + adbPath);
                    adbStatus.setForeground(AppTheme.color("Covra.textMuted"));
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /**
     * Starts at index 1 so the placeholder never matches; a match needs the serial followed by a
     * space, or the whole entry equal to the serial.
     */
    private void selectDevice(String serial) {
        for (int i = 1; i < deviceCombo.getItemCount(); i++) {
            if (deviceCombo.getItemAt(i).startsWith(serial + " ")
                    || deviceCombo.getItemAt(i).equals(serial)) {
                deviceCombo.setSelectedIndex(i);
                return;
            }
        }
        // The "Any" check excludes the "No adb available" model, so a remembered serial is added
        // only to a real device list.
        if (serial != null && !serial.isEmpty() && deviceCombo.getItemCount() > 0
                && deviceCombo.getItemAt(0).startsWith("Any")) {
            // Keep the serial selected even though it is not connected right now
            deviceCombo.addItem(serial);
            deviceCombo.setSelectedItem(serial);
        }
    }

    // --------------------------------------------------------------------------------------
    // Start & recent sessions
    // --------------------------------------------------------------------------------------

    private String validate(SessionConfig c) {
        // Every error marker is cleared first, so only the field of the check that fails here
        // stays marked.
        apkField.setError(false);
        logField.setError(false);
        captureField.setError(false);
        platformsField.setError(false);
        Helper.setError(logIdField, false);
        // Checks run in form order, and the first failure is returned as the message; null means
        // the config is valid.
        if (c.apkPath.isEmpty() || !new File(c.apkPath).isFile()) {
            apkField.setError(true);
            return "Select the instrumented APK to analyze.";
        }
        // An empty log path is rejected for both sources
        if (c.logPath.isEmpty()) {
            (c.logSource == SessionConfig.LogSource.ADB ? captureField : logField).setError(true);
            return "Select the log file coverage is read from.";
        }
        // getAbsoluteFile() gives a relative name like "logs.txt" a parent; the folder must exist
        // only for the file source, as adb capture writes the file itself.
        File logParent = new File(c.logPath).getAbsoluteFile().getParentFile();
        if (logParent != null && !logParent.isDirectory() && c.logSource == SessionConfig.LogSource.FILE) {
            logField.setError(true);
            return "The folder of the log file does not exist.";
        }
        if (c.logIdentifier.isEmpty()) {
            Helper.setError(logIdField, true);
            return "Enter the log identifier used during instrumentation.";
        }
        // Uses the same folder test as validatePlatforms(), so the start check matches the hint
        // shown under the field.
        if (!ToolLocator.isPlatformsFolder(new File(c.platformsPath))) {
            platformsField.setError(true);
            return "Select a valid Android platforms folder.";
        }
        // Checked last, so path errors are reported before a missing adb.
        if (c.logSource == SessionConfig.LogSource.ADB && adbPath.isEmpty()) {
            return "adb is required to capture logs from a device.";
        }
        return null;
    }

    /**
     * Collects, validates and either shows the error in the footer or saves the tool paths and
     * hands the config to onStart.
     */
    private void start() {
        SessionConfig c = collect();
        String error = validate(c);
        if (error != null) {
            errorLabel.setText(error);
            errorLabel.setIcon(AppTheme.icon("warning", 16, AppTheme::danger));
            return;
        }
        if (!jadxPath.isEmpty()) {
            // A stored JADX path is replaced only with a found one, but the adb path is always
            // written, including an empty one.
            Settings.v().jadxPath = jadxPath;
        }
        Settings.v().adbPath = adbPath;
        Settings.v().save();
        onStart.accept(c);
    }

    /**
     * Rebuilds the model from Settings each time, so it always mirrors recentSessions after a
     * removal.
     */
    private void reloadRecent() {
        recentModel.clear();
        Settings.v().recentSessions.forEach(recentModel::addElement);
        recentList.setVisible(!recentModel.isEmpty());
        recentEmpty.setVisible(recentModel.isEmpty());
    }

    private void showRecentMenu(SessionConfig config, MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem open = new JMenuItem("Start this session", AppTheme.icon("play", 16));
        // Same as a double click: loads the session and starts it, so validation runs on the
        // loaded values.
        open.addActionListener(event -> {
            fill(config);
            start();
        });
        JMenuItem remove = new JMenuItem("Remove from recent sessions", AppTheme.icon("trash", 16));
        remove.addActionListener(event -> forget(config));
        menu.add(open);
        menu.add(remove);
        menu.show(recentList, e.getX(), e.getY());
    }

    /**
     * Removes the entry from Settings first, then reloads so the list and empty text reflect the
     * change.
     */
    private void forget(SessionConfig config) {
        Settings.v().forgetSession(config);
        reloadRecent();
    }

    // --------------------------------------------------------------------------------------
    // Components
    // --------------------------------------------------------------------------------------

    /** Three-line renderer of the recent sessions list. */
    private static class RecentRenderer extends JPanel implements ListCellRenderer<SessionConfig> {
        /**
         * A single renderer instance draws every row, so each call must reset all three labels.
         */
        private final JLabel name = Helper.label("", AppTheme.semibold(13.5f), "Covra.text");
        private final JLabel path = Helper.muted("");
        private final JLabel meta = Helper.muted("");

        RecentRenderer() {
            super(new BorderLayout(12, 0));
            setBorder(Helper.padding(9, 10, 9, 10));
            JLabel icon = new JLabel(AppTheme.icon("history", 18, AppTheme::textMuted));
            icon.setVerticalAlignment(SwingConstants.TOP);
            icon.setBorder(Helper.padding(2, 0, 0, 0));
            add(icon, BorderLayout.WEST);
            JPanel texts = Helper.transparent(new GridLayout(3, 1, 0, 1));
            texts.add(name);
            texts.add(path);
            texts.add(meta);
            add(texts, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends SessionConfig> list,
                                                      SessionConfig value, int index, boolean selected,
                                                      boolean focused) {
            name.setText(value.displayName());
            path.setText(value.apkPath);
            // The relative time appears only when lastUsed is positive; the options summary is
            // always shown.
            meta.setText((value.lastUsed > 0 ? Helper.ago(value.lastUsed) + "  ·  " : "")
                    + value.optionsSummary());
            // Opaque only when selected, so unselected rows show the sidebar through and the
            // selection colour fills only the selected row.
            setOpaque(selected);
            setBackground(UIUtil.getListSelectionBackground(true));
            setToolTipText(value.apkPath);
            return this;
        }
    }

    /** Text field + "Browse…" button opening a file or folder chooser. */
    private class FileField extends JPanel {
        final JTextField field;
        private final Kind kind;
        private final String dialogTitle;
        private final String extension;
        private Runnable onChange;

        enum Kind { OPEN, SAVE, FOLDER }

        FileField(String icon, String dialogTitle, Kind kind, String extension) {
            super(new BorderLayout(8, 0));
            setOpaque(false);
            this.kind = kind;
            this.dialogTitle = dialogTitle;
            this.extension = extension;
            field = Helper.iconField(kind == Kind.FOLDER ? "Choose a folder…" : "Choose a file…", icon, false);
            // Any edit, typed or set by code, clears the error marker and runs the onChange
            // callback.
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { changed(); }
                @Override public void removeUpdate(DocumentEvent e) { changed(); }
                @Override public void changedUpdate(DocumentEvent e) { changed(); }
            });
            add(field, BorderLayout.CENTER);
            add(Helper.createButton("Browse…", e -> browse()), BorderLayout.EAST);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, JBUI.scale(34)));
        }

        private void changed() {
            setError(false);
            if (onChange != null) onChange.run();
        }

        void setOnChange(Runnable onChange) {
            this.onChange = onChange;
        }

        /**
         * Returns trimmed text, so a path of only spaces reads as empty in collect() and
         * validate().
         */
        String getPath() {
            return field.getText().trim();
        }

        void setPath(String path) {
            field.setText(path == null ? "" : path);
            // Moves the caret to the start so a long path shows its beginning and not its end.
            field.setCaretPosition(0);
        }

        void setError(boolean error) {
            Helper.setError(field, error);
        }

        /**
         * Save mode opens the save dialog with the current path; the others open a chooser limited
         * to folders or to the extension, and cancelling leaves the path unchanged.
         */
        private void browse() {
            File chosen = kind == Kind.SAVE
                    ? DialogHelper.saveFile(SessionSetupPanel.this, dialogTitle, getPath())
                    : DialogHelper.chooseFile(SessionSetupPanel.this, dialogTitle,
                            kind == Kind.FOLDER, extension, getPath());
            if (chosen != null) setPath(chosen.getAbsolutePath());
        }
    }
}
