package com.seltevel.covra.plugin;

import static com.seltevel.covra.plugin.CovraUi.*;
import static com.seltevel.covra.plugin.ListJobsTest.*;
import static java.util.concurrent.Executors.callable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.ui.TestAnswers;
import com.seltevel.covra.plugin.ui.CodeViewer;
import com.seltevel.covra.plugin.ui.GraphPanel;
import com.seltevel.covra.plugin.ui.SourceBrowser;
import com.seltevel.covra.plugin.ui.ToggleSwitch;
import com.seltevel.covra.session.Settings;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SourceJobsTest {

    @AfterEach
    void close() throws Exception {
        closeAll();
        Settings.v().jadxPath = "";
    }

    @Test
    @SuppressWarnings("unchecked")
    void locateJadxThenBrowseDecompiledSourcesWithCoverageMarks() throws Exception {
        Settings.v().jadxPath = "";
        CovraPanel panel = open("Sources");
        waitFor("JADX detection", () -> text(panel).contains("Locate the jadx executable"));
        JLabel link = edt(() -> find(panel, JLabel.class, l -> String.valueOf(l.getText()).contains("Locate the jadx")));
        String jadx = new File("stubs/jadx/bin/jadx").getAbsolutePath();
        // A file that is not JADX is refused; the launcher is taken and saved.
        TestAnswers.queue(dir().resolve("app.apk").toFile(), "ok", new File(jadx));
        edt(callable(() -> click(link, 1, 1, 1)));
        assertTrue(TestAnswers.MESSAGES.toString().contains("could not run this file as JADX"), TestAnswers.MESSAGES::toString);
        edt(callable(() -> click(link, 1, 1, 1)));
        assertEquals(jadx, Settings.v().jadxPath);
        ToggleSwitch jadxSwitch = edt(() -> all(panel, ToggleSwitch.class).get(2)); // after logcat and libraries
        assertTrue(edt(() -> jadxSwitch.isEnabled() && jadxSwitch.isSelected()));

        var config = config("sources.log");
        config.useJadx = true;
        start(panel, config);
        log(config.logPath, "METHOD=" + TWICE);
        waitFor("the method", () -> text(panel).contains("1 covered items"));

        // The manifest and the classes; Util's constructor is not run, its overloads share a line count.
        nav(panel, "Source code");
        SourceBrowser browser = edt(() -> find(panel, SourceBrowser.class, b -> true));
        JTree tree = edt(() -> find(browser, JTree.class, t -> true));
        CodeViewer viewer = edt(() -> find(browser, CodeViewer.class, v -> true));
        assertEquals(List.of("Not covered", "Partially covered", "Partially covered"), edt(() -> {
            tree.setSelectionPath(path(tree, "com.demo.Util"));
            return marks(viewer);
        }));
        assertTrue(edt(() -> {
            tree.setSelectionPath(path(tree, "AndroidManifest.xml"));
            return editor(viewer).getText();
        }).contains("package=\"com.demo\""));

        // The list's pop-out keeps its marks current.
        nav(panel, "Methods");
        CodeViewer popOut = edt(() -> {
            list(panel).setSelectedValue(SECOND_ON_CREATE, true);
            find(shown(panel), AbstractButton.class, b -> "Open in a separate window".equals(b.getToolTipText())).doClick();
            Field open = CovraSession.class.getDeclaredField("openViewers");
            open.setAccessible(true);
            return ((List<CodeViewer>) open.get(panel.session())).get(0);
        });
        assertEquals(List.of("Not covered", "Not covered"), edt(() -> marks(popOut)));
        log(config.logPath, "METHOD=" + SECOND_ON_CREATE);
        waitFor("the pop-out's mark", () -> marks(popOut).equals(List.of("Covered", "Not covered")));

        // The graph opens an activity's source.
        nav(panel, "Transition graph");
        edt(callable(() -> {
            click(find(panel, GraphPanel.class, g -> true), 30, 30, 1);
            button(panel, "Open source").doClick();
        }));
        assertTrue(edt(() -> browser.isVisible() && text(viewer).contains("com/demo/MainActivity.java")));
    }

    private static TreePath path(JTree tree, String name) {
        for (var e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); ; ) {
            var node = (DefaultMutableTreeNode) e.nextElement();
            if (node.toString().equals(name)) return new TreePath(node.getPath());
        }
    }

    private static JScrollPane scroll(CodeViewer viewer) {
        return find(viewer, JScrollPane.class, s -> s.getRowHeader() != null);
    }

    private static JTextArea editor(CodeViewer viewer) {
        return (JTextArea) scroll(viewer).getViewport().getView();
    }

    /** The state in the gutter tooltip of each marked line, top to bottom. */
    private static List<String> marks(CodeViewer viewer) throws Exception {
        JTextArea area = editor(viewer);
        JComponent gutter = (JComponent) scroll(viewer).getRowHeader().getView();
        area.setSize(area.getPreferredSize());
        List<String> marks = new ArrayList<>();
        for (int line = 0; line < area.getLineCount(); line++) {
            int y = area.modelToView2D(area.getLineStartOffset(line)).getBounds().y;
            String tip = gutter.getToolTipText(new MouseEvent(gutter, MouseEvent.MOUSE_MOVED, 0, 0, 0, y + 1, 0, false));
            if (tip != null) marks.add(tip.substring(6, tip.indexOf("<br>")));
        }
        return marks;
    }
}
