package com.seltevel.covra.plugin;

import static com.seltevel.covra.plugin.CovraUi.*;
import static java.util.concurrent.Executors.callable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.ui.TestAnswers;
import com.seltevel.covra.plugin.ui.GraphPanel;
import com.seltevel.covra.plugin.ui.ListPanel;
import com.seltevel.covra.plugin.ui.Navigation;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ListJobsTest {

    static final String TWICE = "<com.demo.Util: int twice(int)>";
    static final String SECOND_ON_CREATE = "<com.demo.SecondActivity: void onCreate(android.os.Bundle)>";
    static final String PROVIDER_ON_CREATE = "<com.demo.DataProvider: boolean onCreate()>";

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    static void log(String logPath, String payload) throws Exception {
        Files.writeString(Path.of(logPath), "01-01 12:00:00.000  1  1 D ANDROLOG: " + payload + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void click(Component c, int x, int y, int count) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, count, false));
    }

    /** Clicks the sidebar entry with that label. */
    static void nav(CovraPanel panel, String label) throws Exception {
        edt(callable(() -> click(find(find(panel, Navigation.class, n -> true), JComponent.class,
                c -> label.equals(c.getAccessibleContext().getAccessibleName()) && c.getMouseListeners().length > 0), 1, 1, 1)));
    }

    static ListPanel shown(CovraPanel panel) {
        return find(panel, ListPanel.class, Component::isVisible);
    }

    @SuppressWarnings("unchecked")
    static JList<String> list(CovraPanel panel) {
        return find(shown(panel), JList.class, l -> true);
    }

    static List<String> rows(JList<String> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) rows.add(list.getModel().getElementAt(i));
        return rows;
    }

    @Test
    void metricListSortDetailSearchFilterAndExport() throws Exception {
        CovraPanel panel = open("Lists");
        var config = config("lists.log");
        log(config.logPath, "METHOD=" + TWICE);
        start(panel, config);
        waitFor("the restored method", () -> text(panel).contains("1 covered items"));
        log(config.logPath, "METHOD=" + SECOND_ON_CREATE);
        waitFor("a live method", () -> text(panel).contains("2 covered items"));
        Thread.sleep(20);
        log(config.logPath, "METHOD=" + PROVIDER_ON_CREATE);
        waitFor("a later method", () -> text(panel).contains("3 covered items"));
        nav(panel, "Methods");
        ListPanel methods = edt(() -> shown(panel));
        JList<String> list = edt(() -> list(panel));

        // Newest first, then the restored and the uncovered by name.
        edt(callable(() -> find(methods, JComboBox.class, c -> true).setSelectedItem("Recently covered")));
        assertEquals(List.of(PROVIDER_ON_CREATE, SECOND_ON_CREATE), edt(() -> rows(list).subList(0, 2)));

        // The detail card tells a restored, a live and an uncovered item apart.
        for (String[] c : new String[][]{{TWICE, "recorded before this session"}, {SECOND_ON_CREATE, "First covered at"},
                {"<com.demo.Util: long twice(long)>", "Not executed yet"}}) {
            assertTrue(edt(() -> {
                list.setSelectedValue(c[0], true);
                return text(methods);
            }).contains(c[1]), c[0]);
        }

        // Search, then the covered segment: the export holds only the rows listed.
        edt(callable(() -> find(methods, JTextField.class, f -> true).setText("twice")));
        waitFor("the search", () -> text(methods).contains("Showing 2 of"));
        edt(callable(() -> find(methods, AbstractButton.class, b -> b.getText().startsWith("Covered ")).doClick()));
        assertEquals(List.of(TWICE), edt(() -> rows(list)));
        File csv = dir().resolve("methods.csv").toFile();
        TestAnswers.queue(csv, "ok");
        edt(callable(() -> button(methods, "Export CSV").doClick()));
        assertEquals(List.of("metric,item,covered,first_covered", "methods,\"" + TWICE + "\",true,"), Files.readAllLines(csv.toPath()));
        assertTrue(TestAnswers.MESSAGES.toString().contains("Exported 1 rows"), TestAnswers.MESSAGES::toString);
    }

    @Test
    void transitionGraphMarksVisitedActivitiesAndRevealsThem() throws Exception {
        CovraPanel panel = open("Graph");
        var config = config("graph.log");
        log(config.logPath, "ACTIVITY=com.demo.MainActivity");
        start(panel, config);
        waitFor("the restored activity", () -> text(panel).contains("1 covered items"));
        // A search that hides SecondActivity; revealing it clears the search.
        nav(panel, "Activities");
        edt(callable(() -> find(shown(panel), JTextField.class, f -> true).setText("main")));
        nav(panel, "Transition graph");
        GraphPanel graph = edt(() -> find(panel, GraphPanel.class, g -> true));
        // MainActivity leads to SecondActivity, which the layout puts in the next column.
        assertEquals(List.of("com.demo.MainActivity \u2014 visited", "com.demo.SecondActivity \u2014 not visited"),
                edt(() -> List.of(tip(graph, 30), tip(graph, 290))));
        assertTrue(edt(() -> text(panel)).contains("1 of 2 activities visited"));

        log(config.logPath, "ACTIVITY=com.demo.SecondActivity");
        waitFor("the visited mark", () -> tip(graph, 290).endsWith("\u2014 visited") && text(panel).contains("2 of 2 activities visited"));

        edt(callable(() -> click(graph, 290, 30, 2)));
        JList<String> list = edt(() -> list(panel));
        assertEquals("com.demo.SecondActivity", edt(list::getSelectedValue));
        assertEquals(List.of("com.demo.MainActivity", "com.demo.SecondActivity"), edt(() -> rows(list)));
    }

    static String tip(GraphPanel graph, int x) {
        return graph.getToolTipText(new MouseEvent(graph, MouseEvent.MOUSE_MOVED, 0, 0, x, 30, 0, false));
    }
}
