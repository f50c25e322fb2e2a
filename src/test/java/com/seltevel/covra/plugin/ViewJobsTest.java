/*
 * Exercises the panel's views once a session is running. These are the metric lists with sort,
 * detail, search, segment filter and CSV export, then locating JADX, the source browser with
 * coverage marks in a pop-out viewer, and the activity transition graph. Coverage comes from
 * appending ANDROLOG lines to the session's log file through log. Each check reads the visible
 * components on the event thread. Helpers find components in the view that is currently shown, so
 * nav must come before shown or list.
 */
package com.seltevel.covra.plugin;

import static com.seltevel.covra.plugin.CovraUi.*;
import static java.nio.file.StandardOpenOption.*;
import static java.util.concurrent.Executors.callable;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.openapi.ui.TestAnswers;
import com.seltevel.covra.plugin.ui.CodeViewer;
import com.seltevel.covra.plugin.ui.GraphPanel;
import com.seltevel.covra.plugin.ui.ListPanel;
import com.seltevel.covra.plugin.ui.Navigation;
import com.seltevel.covra.plugin.ui.SourceBrowser;
import com.seltevel.covra.plugin.ui.ToggleSwitch;
import com.seltevel.covra.session.Settings;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ViewJobsTest {

    /**
     * Method signatures in the form the log's METHOD= lines carry.
     */
    private static final String TWICE = "<com.demo.Util: int twice(int)>";
    private static final String SECOND_ON_CREATE = "<com.demo.SecondActivity: void onCreate(android.os.Bundle)>";
    private static final String PROVIDER_ON_CREATE = "<com.demo.DataProvider: boolean onCreate()>";

    @AfterEach
    void close() throws Exception {
        closeAll();
        // The located launcher is cleared so it does not carry into another test.
        Settings.v().jadxPath = "";
    }

    @Test
    void metricListSortDetailSearchFilterAndExport() throws Exception {
        CovraPanel panel = open("Lists");
        var config = config("lists.log");
        // TWICE is in the log before start, so the session treats it as recorded before the
        // session. The other two arrive while it is live.
        log(config.logPath, "METHOD=" + TWICE);
        start(panel, config);
        waitFor("the restored method", () -> text(panel).contains("1 covered items"));
        log(config.logPath, "METHOD=" + PROVIDER_ON_CREATE);
        waitFor("a live method", () -> text(panel).contains("2 covered items"));
        log(config.logPath, "METHOD=" + SECOND_ON_CREATE);
        waitFor("a later method", () -> text(panel).contains("3 covered items"));
        nav(panel, "Methods");
        ListPanel methods = edt(() -> shown(panel));
        JList<String> list = edt(() -> list(panel));

        // Newest first, against the order by name.
        edt(callable(() -> find(methods, JComboBox.class, c -> true).setSelectedItem("Recently covered")));
        // PROVIDER_ON_CREATE was logged before SECOND_ON_CREATE, so the newest-first order puts
        // SECOND_ON_CREATE at row 0.
        assertEquals(List.of(SECOND_ON_CREATE, PROVIDER_ON_CREATE), edt(() -> rows(list).subList(0, 2)));

        // The detail card tells a restored, a live and an uncovered item apart.
        for (String[] c : new String[][]{{TWICE, "recorded before this session"}, {SECOND_ON_CREATE, "First covered at"},
                {"<com.demo.Util: long twice(long)>", "Not executed yet"}}) {
            assertTrue(edt(() -> {
                list.setSelectedValue(c[0], true);
                return text(methods);
            }).contains(c[1]), c[0]);
        }

        // Search, then the covered segment: the export holds only the rows listed.
        edt(callable(() -> {
            // The search twice matches both overloads, and the Covered segment drops the long one,
            // leaving one row.
            find(methods, JTextField.class, f -> true).setText("twice");
            find(methods, AbstractButton.class, b -> b.getText().startsWith("Covered ")).doClick();
        }));
        File csv = dir().resolve("methods.csv").toFile();
        TestAnswers.queue(csv, "ok");
        edt(callable(() -> button(methods, "Export CSV").doClick()));
        // TWICE has no first-covered time because it was recorded before the session, so its last
        // column is empty.
        assertEquals(List.of("metric,item,covered,first_covered", "methods,\"" + TWICE + "\",true,"), Files.readAllLines(csv.toPath()));
        assertEquals(List.of("CovRA: Exported 1 rows to " + csv + "."), TestAnswers.MESSAGES);
    }

    @Test
    @SuppressWarnings("unchecked")
    void locateJadxThenBrowseDecompiledSourcesWithCoverageMarksAndTheTransitionGraph() throws Exception {
        Settings.v().jadxPath = "";
        CovraPanel panel = open("Sources");
        waitFor("JADX detection", () -> text(panel).contains("Locate the jadx executable"));
        JLabel link = edt(() -> find(panel, JLabel.class, l -> String.valueOf(l.getText()).contains("Locate the jadx")));
        String jadx = new File("stubs/jadx/bin/jadx").getAbsolutePath();
        // A file that is not JADX is refused, then the launcher is taken and saved.
        TestAnswers.queue(dir().resolve("app.apk").toFile(), "ok", new File(jadx));
        edt(callable(() -> {
            click(link, 1, 1, 1);
            click(link, 1, 1, 1);
        }));
        assertTrue(TestAnswers.MESSAGES.get(0).contains("could not run this file as JADX"));
        assertEquals(jadx, Settings.v().jadxPath);
        ToggleSwitch jadxSwitch = edt(() -> all(panel, ToggleSwitch.class).get(2)); // after logcat and libraries
        assertTrue(edt(() -> jadxSwitch.isEnabled() && jadxSwitch.isSelected()));

        var config = config("sources.log");
        // useJadx makes the session produce sources for the browser.
        config.useJadx = true;
        start(panel, config);
        log(config.logPath, "METHOD=" + TWICE);

        nav(panel, "Source code");
        SourceBrowser browser = edt(() -> find(panel, SourceBrowser.class, b -> true));
        CodeViewer viewer = edt(() -> find(browser, CodeViewer.class, v -> true));
        assertTrue(edt(() -> {
            find(browser, JTree.class, t -> true).setSelectionRow(0); // the manifest, first under the hidden root
            return text(viewer);
        }).contains("package=\"com.demo\""));

        // The list's pop-out keeps its marks current; Util's two overloads share a line count.
        nav(panel, "Methods");
        // The pop-out is read from CovraSession's private openViewers list by reflection. Index 0
        // is the only viewer opened.
        CodeViewer popOut = edt(() -> {
            list(panel).setSelectedValue(TWICE, true);
            find(shown(panel), AbstractButton.class, b -> "Open in a separate window".equals(b.getToolTipText())).doClick();
            Field open = CovraSession.class.getDeclaredField("openViewers");
            open.setAccessible(true);
            return ((List<CodeViewer>) open.get(panel.session())).get(0);
        });
        // Util's first marked line reads Not covered until its constructor is logged, then
        // Covered. The other two lines stay partially covered.
        waitFor("Util's marks", () -> marks(popOut).equals(List.of("Not covered", "Partially covered", "Partially covered")));
        log(config.logPath, "METHOD=<com.demo.Util: void <init>()>");
        waitFor("the pop-out's mark", () -> marks(popOut).equals(List.of("Covered", "Partially covered", "Partially covered")));

        // The graph marks visited activities and reveals one in its list, clearing the search that hid it.
        nav(panel, "Activities");
        // Filtering Activities to main hides SecondActivity, so the graph's reveal has to clear
        // the search.
        edt(callable(() -> find(shown(panel), JTextField.class, f -> true).setText("main")));
        nav(panel, "Transition graph");
        GraphPanel graph = edt(() -> find(panel, GraphPanel.class, g -> true));
        log(config.logPath, "ACTIVITY=com.demo.MainActivity");
        // SecondActivity, which MainActivity leads to, is in the next layer.
        waitFor("the visited mark", () -> List.of(tip(graph, 30), tip(graph, 290)).equals(List.of(
                "com.demo.MainActivity \u2014 visited", "com.demo.SecondActivity \u2014 not visited"))
                && text(panel).contains("1 of 2 activities visited"));
        // A double click on the node at x 290 switches to the activity list with SecondActivity
        // selected and both rows listed again.
        edt(callable(() -> click(graph, 290, 30, 2)));
        JList<String> list = edt(() -> list(panel));
        assertEquals("com.demo.SecondActivity", edt(list::getSelectedValue));
        assertEquals(List.of("com.demo.MainActivity", "com.demo.SecondActivity"), edt(() -> rows(list)));

        // It opens an activity's source.
        nav(panel, "Transition graph");
        edt(callable(() -> {
            // A single click selects the MainActivity node, which Open source then shows in the
            // browser.
            click(graph, 30, 30, 1);
            button(panel, "Open source").doClick();
        }));
        assertTrue(edt(() -> browser.isVisible() && text(viewer).contains("com/demo/MainActivity.java")));
    }

    private static void log(String logPath, String payload) throws Exception {
        // Appends exactly one newline-terminated line in the format the session parses, creating
        // the file on the first call.
        Files.writeString(Path.of(logPath), "D/ANDROLOG( 1): " + payload + "\n", CREATE, APPEND);
    }

    private static void click(Component c, int x, int y, int count) {
        // Dispatches a MOUSE_CLICKED event straight to the component; callers wrap it in edt.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, count, false));
    }

    /** Clicks the sidebar entry with that label. */
    private static void nav(CovraPanel panel, String label) throws Exception {
        // Among the Navigation's components, the first with that accessible name and a mouse
        // listener is clicked. Requiring the listener picks the clickable one.
        edt(callable(() -> click(find(find(panel, Navigation.class, n -> true), JComponent.class,
                c -> label.equals(c.getAccessibleContext().getAccessibleName()) && c.getMouseListeners().length > 0), 1, 1, 1)));
    }

    private static ListPanel shown(CovraPanel panel) {
        // The first visible ListPanel is the one for the view nav last opened.
        return find(panel, ListPanel.class, Component::isVisible);
    }

    @SuppressWarnings("unchecked")
    private static JList<String> list(CovraPanel panel) {
        return find(shown(panel), JList.class, l -> true);
    }

    private static List<String> rows(JList<String> list) {
        return IntStream.range(0, list.getModel().getSize()).mapToObj(list.getModel()::getElementAt).toList();
    }

    private static String tip(GraphPanel graph, int x) {
        // The tooltip is taken at y 30, the row the graph's nodes are probed on.
        return graph.getToolTipText(new MouseEvent(graph, MouseEvent.MOUSE_MOVED, 0, 0, x, 30, 0, false));
    }

    /** The state in the gutter tooltip of each marked line, top to bottom. */
    private static List<String> marks(CodeViewer viewer) throws Exception {
        // The scroll pane with a row header holds the text area as its view and the gutter as its
        // header.
        JScrollPane scroll = find(viewer, JScrollPane.class, s -> s.getRowHeader() != null);
        JTextArea area = (JTextArea) scroll.getViewport().getView();
        JComponent gutter = (JComponent) scroll.getRowHeader().getView();
        // Sizing the area lays it out, so modelToView2D returns real line positions.
        area.setSize(area.getPreferredSize());
        List<String> marks = new ArrayList<>();
        for (int line = 0; line < area.getLineCount(); line++) {
            int y = area.modelToView2D(area.getLineStartOffset(line)).getBounds().y;
            // The gutter is asked one pixel below each line's top. Lines without a mark give null
            // and are skipped.
            String tip = gutter.getToolTipText(new MouseEvent(gutter, MouseEvent.MOUSE_MOVED, 0, 0, 0, y + 1, 0, false));
            // Keeps the text between a six-character prefix and the first <br>.
            if (tip != null) marks.add(tip.substring(6, tip.indexOf("<br>")));
        }
        return marks;
    }
}
