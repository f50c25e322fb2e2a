/*
 * Runs one coverage session for a project in the IDE. start() saves the configuration, shows a
 * loading panel and runs the analysis pipeline on a pooled thread, then hands the result back to
 * the event dispatch thread, where analysisDone builds the coverage model, the sidebar views and
 * the log monitors. Log and ADB callbacks push coverage and status through onEdt, while the model
 * listener only sets a pending flag. Two Swing timers turn that flag into one batched view refresh
 * and drive a one-second status tick. The closed flag, set first in dispose, makes queued EDT
 * tasks and late analysis results no-ops once the session is gone.
 */
package com.seltevel.covra.plugin;

import com.intellij.ide.BrowserUtil;
import com.intellij.ide.actions.RevealFileAction;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.util.Disposer;
import com.jordansamhi.androspecter.printers.Writer;
import com.seltevel.covra.androlog.LogParser;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.ReportExporter;
import com.seltevel.covra.app.utils.WTGParser;
import com.seltevel.covra.plugin.ui.AppTheme;
import com.seltevel.covra.plugin.ui.Bar;
import com.seltevel.covra.plugin.ui.CodeDialog;
import com.seltevel.covra.plugin.ui.CodeViewer;
import com.seltevel.covra.plugin.ui.Dashboard;
import com.seltevel.covra.plugin.ui.DialogHelper;
import com.seltevel.covra.plugin.ui.GraphPanel;
import com.seltevel.covra.plugin.ui.GraphViewPanel;
import com.seltevel.covra.plugin.ui.Helper;
import com.seltevel.covra.plugin.ui.ListPanel;
import com.seltevel.covra.plugin.ui.LoadingPanel;
import com.seltevel.covra.plugin.ui.Navigation;
import com.seltevel.covra.plugin.ui.SourceBrowser;
import com.seltevel.covra.plugin.ui.StatusBar;
import com.seltevel.covra.session.AdbLogcat;
import com.seltevel.covra.session.AnalysisPipeline;
import com.seltevel.covra.session.LogMonitor;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;
import com.seltevel.covra.session.ToolLocator;
import com.seltevel.covra.utils.Constants;
import com.seltevel.covra.utils.JADXDecompiler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * One coverage session bound to a project: it drives the full lifecycle
 * (analysis, the live coverage views, log monitoring) and is registered as a
 * {@link Disposable} under its host panel. Disposing the session tears down
 * the monitors and timers.
 *
 * <p>The views live in {@link com.seltevel.covra.plugin.ui}; this class wires
 * them to the engine (analysis pipeline, log monitors, exports) and owns every
 * engine resource's lifetime.
 */
public class CovraSession implements Disposable {
    private final Project project;
    private final CovraPanel host;
    private final SessionConfig config;

    // The main content area swaps between the sidebar views in a card layout.
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Each view is added under a string key (dashboard, graph, source or a metric name), and the
     * id that Navigation reports is passed straight to cardLayout.show, so view keys and
     * navigation ids have to agree.
     */
    private final JPanel mainContentArea = new JPanel(cardLayout);

    private final CodeManager codeManager = new CodeManager();
    /**
     * Keyed by the metric names from Constants.METRICS; a lookup with any other view id returns
     * null, which is how handleNavigation and openItem tell list views from the rest.
     */
    private final Map<String, ListPanel> featurePanels = new HashMap<>();
    /**
     * Entries are removed again by the close callback given in popOut, and every entry is
     * refreshed on each batched refresh.
     */
    private final List<CodeViewer> openViewers = new ArrayList<>(); // pop-out windows

    /**
     * These views stay null until analysisDone builds the UI, so methods that can run earlier,
     * such as tick and navigate, test bar or navigation for null first.
     */
    private LoadingPanel loadingPanel;
    private Bar bar;
    private Navigation navigation;
    private StatusBar statusBar;
    private Dashboard dashboard;
    private GraphPanel graphPanel;
    private GraphViewPanel graphView;
    private SourceBrowser sourceBrowser;

    /**
     * Null until the analysis finishes; isLive and exportReport treat null as "no analysis yet".
     */
    private CoverageModel model;
    private AnalysisPipeline.Result result;
    private LogMonitor logMonitor;
    private AdbLogcat adbLogcat;              // ADB event source, when capturing from a device
    /**
     * Written in the AdbLogcat state callback, which then schedules tick on the EDT; volatile
     * makes the new state visible to that tick.
     */
    private volatile AdbLogcat.State adbState;

    private Timer refreshTimer; // coalesces coverage notifications into one refresh
    private Timer ticker;       // footer/header live status
    /**
     * Together with logExists and logSize, this flag is read by the timers and tick, and logExists
     * and logSize are only assigned inside onEdt tasks.
     */
    private boolean refreshPending;
    private boolean logExists;
    private long logSize;
    /**
     * Volatile because dispose sets it while queued EDT tasks and the analysis hand-off read it.
     */
    private volatile boolean closed;
    /**
     * Counts tick calls; every fifth call also refreshes the dashboard when it is showing.
     */
    private long ticks;

    /**
     * Creates a session registered for disposal with its host. Call
     * {@link #start()} to begin the analysis; the session then owns its panel content.
     */
    CovraSession(Project project, CovraPanel host, SessionConfig config) {
        this.project = project;
        this.host = host;
        this.config = config;
        // Because the session is registered under its host, disposing the host panel also runs
        // dispose() here.
        Disposer.register(host, this);
    }

    public SessionConfig config() {
        return config;
    }

    public Project project() {
        return project;
    }

    /** Shows the loading screen and runs the analysis pipeline in background. */
    void start() {
        Settings.v().rememberSession(config);
        // An empty jadxPath leaves the JADX executable as it already was.
        if (!Settings.v().jadxPath.isEmpty())
            JADXDecompiler.v().setExecutable(Settings.v().jadxPath);
        // The back action on the loading panel is backToSetup, so leaving during analysis disposes
        // the session before the pipeline returns.
        loadingPanel = new LoadingPanel(config.apkName(), this::backToSetup);
        host.showContent(loadingPanel);

        runAnalysis();
    }

    private void runAnalysis() {
        // The pipeline calls these from its own thread, so each one forwards to loadingPanel
        // through onEdt rather than touching Swing directly.
        AnalysisPipeline.Listener ui = new AnalysisPipeline.Listener() {
            public void started(AnalysisPipeline.Step s) {
                onEdt(() -> loadingPanel.started(s));
            }

            public void progress(AnalysisPipeline.Step s, int p) {
                onEdt(() -> loadingPanel.progress(s, p));
            }

            public void finished(AnalysisPipeline.Step s, String d) {
                onEdt(() -> loadingPanel.finished(s, d));
            }

            public void skipped(AnalysisPipeline.Step s, String r) {
                onEdt(() -> loadingPanel.skipped(s, r));
            }
        };
        // Success and failure both return through onEdt, so a session disposed while the pipeline
        // runs simply drops its result.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                AnalysisPipeline.Result r = new AnalysisPipeline(config, ui).run();
                onEdt(() -> analysisDone(r));
            } catch (Throwable t) {
                Writer.v().perror("Analysis failed: " + t);
                t.printStackTrace();
                onEdt(() -> loadingPanel.failed(describe(t)));
            }
        });
    }

    /**
     * Memory exhaustion gets fixed advice; otherwise the message is used, or the simple class name
     * when it is null, so a bare NullPointerException reads "CovRA could not analyze this APK:
     * NullPointerException" followed by the hint.
     */
    private static String describe(Throwable t) {
        if (t instanceof OutOfMemoryError)
            return "Android Studio ran out of memory while CovRA analyzed this APK. Increase the IDE heap (Help \u2192 Change Memory Settings) or exclude library code.";
        String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        return "CovRA could not analyze this APK: " + msg
                + "\n\nCheck that the APK is valid and that the Android platforms folder contains the API level the app targets.";
    }

    /**
     * closed is checked when the queued task runs, not when it is queued, so anything queued
     * before dispose is skipped.
     */
    private void onEdt(Runnable r) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!closed) r.run();
        });
    }

    private void analysisDone(AnalysisPipeline.Result r) {
        if (closed) return;
        // Must be set before initializeUI, which reads result.app, result.wtgFile,
        // result.manifestFile and result.fromCache.
        this.result = r;
        loadingPanel.stop();

        Settings.v().updatePackageName(config, r.app.packageName);
        // Has to happen before initializeUI, whose isAvailable check decides whether source views
        // are built.
        codeManager.setDecompiledCode(r.decompiled);
        model = new CoverageModel(r.summary);
        // Registered before monitoring starts so the first coverage applied from the log also
        // schedules a refresh.
        model.addListener(this::scheduleRefresh);

        initializeUI();

        // A non-empty jadxMessage means source code is unavailable, matching the views built
        // without source callbacks.
        if (!r.jadxMessage.isEmpty())
            DialogHelper.notify(project, "CovRA", r.jadxMessage + " Source code navigation is disabled for this session.", NotificationType.WARNING);
        String instrumentationWarning = r.instrumentationWarning(config);
        if (instrumentationWarning != null)
            DialogHelper.notify(project, "CovRA cannot record coverage", instrumentationWarning, NotificationType.WARNING);

        // Monitoring starts last because its callbacks call model.apply and tick, which need the
        // model, bar and statusBar in place.
        startMonitoring();
    }

    // ===================== UI construction =====================

    private void initializeUI() {
        // Decides whether a source view exists and whether the graph and list views receive
        // open-source callbacks.
        boolean source = codeManager.isAvailable();

        bar = new Bar(this::exportReport, host::requestNewSession);
        bar.setApp(result.app, config.apkName());

        navigation = new Navigation(this::handleNavigation, source);

        statusBar = new StatusBar();
        statusBar.setOptions(source, config.includeLibraries, result.fromCache);

        mainContentArea.setOpaque(false);
        // Must follow the Navigation construction: the dashboard receives navigation::selectItem,
        // and a method reference on a null navigation would throw here.
        createAllViews(source);

        JPanel root = Helper.panel(new BorderLayout(0, 0), "Covra.background");
        root.add(bar, BorderLayout.NORTH);
        JPanel mainContainer = Helper.transparent(new BorderLayout(0, 0));
        mainContainer.add(navigation, BorderLayout.WEST);
        mainContainer.add(mainContentArea, BorderLayout.CENTER);
        root.add(mainContainer, BorderLayout.CENTER);
        root.add(statusBar, BorderLayout.SOUTH);

        host.showContent(root);
        // Selecting the item calls handleNavigation, which shows the dashboard card.
        navigation.selectItem("dashboard");
        updateNavigationBadges();

        // Coalesced coverage refresh + live ticker.
        refreshTimer = new Timer(400, e -> {
            if (refreshPending) {
                refreshPending = false;
                refreshViews();
            }
        });
        refreshTimer.start();
        ticker = new Timer(1000, e -> tick());
        ticker.start();
        // Runs once immediately so the status line is filled without waiting for the first second.
        tick();
    }

    private void createAllViews(boolean source) {
        // Dashboard: the session overview.
        dashboard = new Dashboard(model, navigation::selectItem, this::openItem);
        // The title falls back to the APK name when no package name was found; the last argument
        // is true only for an ADB log source.
        dashboard.setSessionInfo(result.app.packageName.isEmpty() ? config.apkName() : result.app.packageName, config.logPath, config.logIdentifier, config.logSource == SessionConfig.LogSource.ADB);
        mainContentArea.add(dashboard, "dashboard");

        // Graph: the Windowed Transition Graph.
        graphPanel = new GraphPanel();
        // Without source the graph gets null for opening classes, while activity clicks always
        // open the activities list.
        graphView = new GraphViewPanel(graphPanel, model, result.wtgFile, source ? this::openSource : null, a -> openItem("activities", a));
        mainContentArea.add(graphView, "graph");
        // Called after graphView exists because loading ends with graphView.graphLoaded().
        loadWTGGraph();

        // Source browser — only when decompilation succeeded.
        if (source) {
            sourceBrowser = new SourceBrowser(project, this, codeManager, model, result.manifestFile, this::popOut);
            mainContentArea.add(sourceBrowser, "source");
        }

        // One list view per coverage metric.
        for (String metric : Constants.METRICS) createFeatureView(metric, source);
    }

    private void createFeatureView(String featureName, boolean source) {
        // Without source, both the code manager and the open-source callback are passed as null.
        ListPanel featurePanel = new ListPanel(project, this, featureName, model, source ? codeManager : null, this::popOut, source ? this::openSource : null);
        featurePanels.put(featureName, featurePanel);
        mainContentArea.add(featurePanel, featureName);
    }

    /** Loads the WTG; an empty graph falls back to the app's activities as nodes. */
    private void loadWTGGraph() {
        // On any failure only a warning is logged, and graphLoaded is not called.
        try {
            WTGParser.Graph graph = WTGParser.parse(result.wtgFile);
            // The nodes added are whatever model.all("activities") returns, so an empty graph for
            // an app with three activities becomes three nodes.
            if (graph.isEmpty()) graph.nodes.addAll(model.all("activities"));
            graphPanel.setGraph(graph, model);
            graphView.graphLoaded();
        } catch (Exception e) {
            Writer.v().pwarning("Could not load the WTG: " + e.getMessage());
        }
    }

    // ===================== navigation & popups =====================

    /** Selects a sidebar view from outside. */
    public void navigate(String viewId) {
        // Before the UI exists the call is ignored.
        if (navigation != null) navigation.selectItem(viewId);
    }

    public boolean hasSourceView() {
        return sourceBrowser != null;
    }

    /**
     * Invoked by Navigation on every selection; list panels get onShown, and the graph and source
     * views re-read coverage as they become visible.
     */
    private void handleNavigation(String viewId) {
        cardLayout.show(mainContentArea, viewId);
        ListPanel p = featurePanels.get(viewId);
        if (p != null) p.onShown();
        if ("graph".equals(viewId)) graphView.refreshCoverage();
        if ("source".equals(viewId) && sourceBrowser != null) sourceBrowser.refreshCoverage();
    }

    /** Navigates to {@code metric} and reveals {@code item} in its list. */
    private void openItem(String metric, String item) {
        // Selecting first makes the list card visible before reveal; a name that is not a metric
        // skips the reveal.
        navigation.selectItem(metric);
        ListPanel p = featurePanels.get(metric);
        if (p != null) p.reveal(item);
    }

    /** Opens the source browser on {@code className}. */
    private void openSource(String className) {
        // A no-op when source code was not available for this session.
        if (sourceBrowser == null) return;
        navigation.selectItem("source");
        sourceBrowser.open(className);
    }

    /** Pops a class out into its own window; the viewer stays registered so its highlight keeps updating. */
    private void popOut(String target) {
        // The one-element array lets the close callback refer to the viewer that CodeDialog.show
        // returns, since a lambda cannot capture a local assigned after it is created.
        CodeViewer[] box = new CodeViewer[1];
        box[0] = CodeDialog.show(project, codeManager, model, target, () -> openViewers.remove(box[0]));
        openViewers.add(box[0]);
    }

    // ===================== log monitoring =====================

    private void startMonitoring() {
        // With ADB, AdbLogcat writes the device log into config.logPath and the LogMonitor below
        // reads that same file; otherwise only the monitor runs, on a file written elsewhere.
        if (config.logSource == SessionConfig.LogSource.ADB) {
            String adb = ToolLocator.findAdb(Settings.v().adbPath);
            adbLogcat = new AdbLogcat(adb, config.adbSerial, config.logIdentifier,
                    new File(config.logPath), config.clearLogcat,
                    state -> {
                        adbState = state;
                        onEdt(this::tick);
                    });
            adbLogcat.start();
        }
        logMonitor = new LogMonitor(config.logPath, config.logIdentifier, new LogMonitor.Listener() {
            public void onCoverage(Map<String, List<String>> newlyCovered, boolean initial) {
                // The initial flag is passed to model.apply unchanged.
                onEdt(() -> model.apply(newlyCovered, initial));
            }

            public void onStatus(boolean fileExists, long fileSize) {
                onEdt(() -> {
                    logExists = fileExists;
                    logSize = fileSize;
                    tick();
                });
            }
        });
        logMonitor.start();
    }

    /** Model listener: marks the views for the next coalesced refresh. */
    private void scheduleRefresh() {
        refreshPending = true; // the timer coalesces bursts into one refresh per tick
    }

    /**
     * Refreshes every view, pop-out windows included, then ticks so the counters in the status
     * line match.
     */
    private void refreshViews() {
        dashboard.refresh();
        updateNavigationBadges();
        for (ListPanel p : featurePanels.values()) p.refreshList();
        graphView.refreshCoverage();
        if (sourceBrowser != null) sourceBrowser.refreshCoverage();
        for (CodeViewer v : openViewers) v.refreshCoverage();
        tick();
    }

    private void updateNavigationBadges() {
        // A metric with a zero total shows an em dash instead of a percentage; the overall figure
        // is always based on statements.
        for (String m : Constants.METRICS) navigation.setBadge(m, model.total(m) == 0 ? "\u2014" : Helper.percent(model.percent(m)));
        navigation.setOverall(model.percent("statements"), Helper.number(model.coveredCount("statements")) + " of " + Helper.number(model.total("statements")) + " statements");
    }

    /** Live status line: session clock, log state, and the data-freshness readout. */
    private void tick() {
        // tick can be reached from log and ADB callbacks before the UI is built.
        if (bar == null) return;
        bar.setElapsed(System.currentTimeMillis() - model.sessionStart());
        // "Live" only while events arrived within the last ten seconds.
        boolean recent = model.lastEventTime() > 0 && System.currentTimeMillis() - model.lastEventTime() < 10_000;
        String logName = new File(config.logPath).getName();
        // Checked in order: ADB not capturing, then a missing log file, then normal reading; a
        // null adbState before the first callback also counts as not capturing and shows the
        // waiting state.
        if (adbLogcat != null && adbState != AdbLogcat.State.CAPTURING) {
            boolean lost = adbState == AdbLogcat.State.DISCONNECTED;
            bar.setStatus(lost ? Bar.Status.DISCONNECTED : Bar.Status.WAITING, lost ? null : "device");
            statusBar.setLog(lost ? "Device disconnected \u2014 reconnecting\u2026" : "Waiting for a device\u2026", "activities", lost ? AppTheme::danger : AppTheme::warning, "adb " + (config.adbSerial.isEmpty() ? "(any device)" : config.adbSerial));
        } else if (!logExists) {
            bar.setStatus(Bar.Status.WAITING, null);
            statusBar.setLog("Waiting for " + logName + " to be created", "log", AppTheme::warning, config.logPath);
        } else {
            bar.setStatus(recent ? Bar.Status.LIVE : Bar.Status.WATCHING, recent ? null : logName);
            String prefix = adbLogcat != null ? "Capturing from " + (config.adbSerial.isEmpty() ? "device" : config.adbSerial) + " into " : "Reading ";
            statusBar.setLog(prefix + logName + " (" + size(logSize) + ")", adbLogcat != null ? "activities" : "log", recent ? AppTheme::covered : AppTheme::textMuted, config.logPath);
        }
        statusBar.setData(Helper.number(model.totalEvents()) + " covered items" + (model.lastEventTime() > 0 ? "  \u00b7  last update " + Helper.ago(model.lastEventTime()) : ""));

        // With the one-second ticker this is about every five seconds, though extra ticks from
        // callbacks and refreshes also advance the count.
        if (++ticks % 5 == 0 && dashboard.isShowing()) dashboard.refresh();
    }

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB"; Locale.US keeps a
     * decimal point in every locale.
     */
    private static String size(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024.0));
    }

    // ===================== actions =====================

    public boolean isLive() {
        return model != null && !closed;
    }

    /** Exports a coverage report — an HTML report or the JSON data, chosen by the save dialog. */
    public void exportReport() {
        if (model == null) return;
        // Without a package name, "demo.apk" becomes the default name "demo-coverage.html";
        // replace removes every ".apk" occurrence.
        String base = (result.app.packageName.isEmpty() ? config.apkName().replace(".apk", "") : result.app.packageName) + "-coverage";
        File out = DialogHelper.saveFile(host, "Export coverage report (HTML report or JSON data)", base + ".html", "html", "json");
        if (out == null) return;
        // Format is chosen by extension alone, case-insensitively, so any name not ending in .json
        // is written as HTML.
        boolean asJson = out.getName().toLowerCase(Locale.ROOT).endsWith(".json");
        try {
            if (asJson) {
                ReportExporter.exportJson(out.toPath(), model, result.app, config);
            } else {
                ReportExporter.exportHtml(out.toPath(), model, result.app, config);
            }
        } catch (Exception e) {
            // On failure the error is shown and no success notification follows.
            DialogHelper.showError(host, "Could not export the report: " + e.getMessage());
            return;
        }
        // The two actions swap by format: for JSON the first shows the file in its folder and the
        // second opens it; for HTML the first opens the report in a browser and the second shows
        // it in its folder.
        DialogHelper.notify(project, "Coverage report exported", out.getPath(), NotificationType.INFORMATION, asJson ? NotificationAction.createSimpleExpiring("Show in folder", () -> RevealFileAction.openFile(out)) : NotificationAction.createSimpleExpiring("Open report", () -> BrowserUtil.browse(out)), NotificationAction.createSimpleExpiring(asJson ? "Open file" : "Show in folder", () -> {
            if (asJson) BrowserUtil.browse(out);
            else RevealFileAction.openFile(out);
        }));
    }

    /** Returns to the setup screen, stopping the monitors. */
    private void backToSetup() {
        Disposer.dispose(this); // dispose() stops the log monitor, the ADB capture, and the timers
        // Runs after disposal, so the session's timers and monitors are already stopped when the
        // setup screen appears.
        host.showSetup(config);
    }

    // ===================== lifecycle =====================

    /** Stops the monitors, timers and decompilation and releases the session. */
    @Override
    public void dispose() {
        // Set first so EDT tasks still in the queue become no-ops before the resources below are
        // stopped.
        closed = true;
        if (logMonitor != null) logMonitor.stop();
        if (adbLogcat != null) adbLogcat.stop();
        if (refreshTimer != null) refreshTimer.stop();
        if (ticker != null) ticker.stop();
        if (loadingPanel != null) loadingPanel.stop();
        JADXDecompiler.v().cancel();
        LogParser.v().reset();
        openViewers.clear();
        ActiveSession.clear(this);
    }

    /** Help for the expected log file setup. */
    public static void showLogHelp(Component parent, SessionConfig config) {
        // Without a config the help falls back to "ANDROLOG" as the tag and "logs.txt" as the
        // file.
        String id = config == null ? "ANDROLOG" : config.logIdentifier;
        String log = config == null ? "logs.txt" : config.logPath;
        DialogHelper.showInfo(parent, "CovRA reads the log lines that the AndroLog-instrumented app writes " + "with the tag \"" + id + "\".\n\n" + "To capture them yourself, run:\n" + "  adb logcat -s " + id + " > \"" + log + "\"\n\n" + "Or choose \"Capture with adb\" when starting a session and CovRA captures " + "the device log for you.\n\n" + "Resuming a session with the same log file restores the coverage recorded so far.");
    }

    public static void showAbout(Component parent) {
        // Static and independent of any session, so it can be shown before one starts.
        JPanel p = new JPanel(new BorderLayout(16, 0));
        p.add(new JLabel(AppTheme.logo(64)), BorderLayout.WEST);
        p.add(Helper.stack(4, Helper.label("CovRA 1.0.0", AppTheme.semibold(18.0F), "Covra.text"), Helper.secondary("Coverage Results Analyzer"), Helper.muted("Live code coverage tracking for Android testing, built on AndroLog."), Helper.muted("Data in " + Constants.HOME_FOLDER)), BorderLayout.CENTER);
        DialogBuilder b = new DialogBuilder(parent);
        b.setTitle("About CovRA");
        b.setCenterPanel(p);
        b.addOkAction();
        b.show();
    }

}
