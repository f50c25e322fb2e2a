/*
 * Builds a tree once at construction. An optional manifest leaf comes first, then one folder per
 * package in first-seen order, each holding a leaf per source class from the CodeManager. Class
 * leaves are kept in classNodes, which the other methods use to tell class leaves from the
 * manifest leaf. Selecting a leaf, by click or through open(), shows it in the CodeViewer.
 * Coverage counts come from the CoverageModel's methods metric per source file; they are
 * recomputed for the header in refreshCoverage and for each row on every render, so
 * refreshCoverage must run after coverage changes.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The source browser: the decompiled classes by package, each with its method coverage, and the
 * app's manifest on the left; a {@link CodeViewer} with the coverage marks on the right.
 */
public class SourceBrowser extends JPanel {

    /**
     * Used both as the manifest leaf's text and as the name passed to the viewer.
     */
    private static final String MANIFEST = "AndroidManifest.xml";

    private final CoverageModel model;
    private final CodeManager codeManager;
    private final File manifestFile;
    private final CodeViewer viewer;
    private final JTree tree;
    private final JLabel summary = Helper.label(" ", AppTheme.semibold(14f), "Covra.text");
    /**
     * Source class name to its leaf. Its key set is the list of classes counted in the header
     * summary.
     */
    private final Map<String, DefaultMutableTreeNode> classNodes = new LinkedHashMap<>();

    public SourceBrowser(Project project, Disposable parent, CodeManager codeManager, CoverageModel model,
                         File manifestFile, Consumer<String> popOut) {
        super(new BorderLayout());
        this.model = model;
        this.codeManager = codeManager;
        this.manifestFile = manifestFile;
        setOpaque(false);

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Sources");
        // The manifest leaf exists only when a file was given, and it is added before any package
        // so it lists first.
        if (manifestFile != null) root.add(new DefaultMutableTreeNode(MANIFEST));
        Map<String, DefaultMutableTreeNode> packages = new LinkedHashMap<>();
        for (String cls : codeManager.sourceClasses()) {
            String pkg = Names.packageName(cls);
            // Each package folder is created once, on first sight, and appended to the root then,
            // so folder order follows sourceClasses order. A folder's user object is its display
            // text, with the empty package shown as "(default package)".
            DefaultMutableTreeNode pkgNode = packages.computeIfAbsent(pkg, p -> {
                DefaultMutableTreeNode n = new DefaultMutableTreeNode(p.isEmpty() ? "(default package)" : p);
                root.add(n);
                return n;
            });
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(cls);
            classNodes.put(cls, node);
            pkgNode.add(node);
        }
        tree = new JTree(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setBackground(AppTheme.surface());
        tree.setCellRenderer(new Renderer());
        // Only selection changes reach show, so re-clicking the selected leaf does nothing; open()
        // handles that case itself.
        tree.addTreeSelectionListener(e -> show(tree.getLastSelectedPathComponent()));
        tree.getAccessibleContext().setAccessibleName("Decompiled classes");

        viewer = new CodeViewer(project, parent, codeManager, model, popOut);

        add(Helper.viewHeader("Source code", "source",
                "The classes JADX decompiled, by package, with the coverage of their methods.", summary),
                BorderLayout.NORTH);

        JPanel treeCard = new Helper.Surface(new BorderLayout());
        treeCard.setBorder(Helper.padding(1, 1, 1, 1));
        JScrollPane treeScroll = Helper.scroll(tree);
        treeCard.add(treeScroll, BorderLayout.CENTER);
        JPanel codeCard = new Helper.Surface(new BorderLayout());
        codeCard.setBorder(Helper.padding(1, 1, 1, 1));
        codeCard.add(viewer, BorderLayout.CENTER);
        treeCard.setMinimumSize(new Dimension(240, 100));
        codeCard.setMinimumSize(new Dimension(320, 100));

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeCard, codeCard);
        split.setResizeWeight(0.3);
        split.setContinuousLayout(true);
        split.setBorder(null);
        split.setOpaque(false);
        JPanel body = Helper.transparent(new BorderLayout());
        body.setBorder(Helper.padding(0, 30, 24, 30));
        body.add(split, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        refreshCoverage();
    }

    private void show(Object selected) {
        // The root and package folders are skipped; a package folder always holds at least one
        // class, so it is never a leaf.
        if (!(selected instanceof DefaultMutableTreeNode node) || !node.isLeaf()) return;
        String value = (String) node.getUserObject();
        // Any leaf not in classNodes is the manifest leaf, which is only added when manifestFile
        // is non-null.
        if (classNodes.containsKey(value)) {
            viewer.showClass(value, null);
        } else {
            viewer.showFile(manifestFile.toPath(), MANIFEST);
        }
    }

    /** Selects the source file of {@code className} and shows it. */
    public void open(String className) {
        // The name is first mapped through sourceClassFor, so the lookup uses the tree's
        // source-class keys rather than className itself.
        DefaultMutableTreeNode node = classNodes.get(codeManager.sourceClassFor(className));
        if (node == null) {
            // Not in the tree: the viewer says why there is no source.
            tree.clearSelection();
            // The viewer still gets the original className, not the mapped key.
            viewer.showClass(className, null);
            return;
        }
        TreePath path = new TreePath(node.getPath());
        // Setting a path that is already selected fires no selection event, so the class is shown
        // directly here. Otherwise the listener shows it, passing the tree's source-class key
        // instead of className.
        if (path.equals(tree.getSelectionPath())) {
            viewer.showClass(className, null);
        } else {
            tree.setSelectionPath(path);
        }
        tree.scrollPathToVisible(path);
    }

    /** Updates the counts in the tree and the marks in the viewer. */
    public void refreshCoverage() {
        int covered = 0;
        int total = 0;
        for (String cls : classNodes.keySet()) {
            int[] c = counts(cls);
            covered += c[0];
            total += c[1];
        }
        // For example, two classes at 3/5 and 0/2 give "3 of 7 methods covered in 2 classes".
        summary.setText(covered + " of " + total + " methods covered in " + classNodes.size() + " classes");
        // Repainting the tree re-runs the renderer, which recomputes each row's counts.
        tree.repaint();
        viewer.refreshCoverage();
    }

    /** Covered and analyzed methods of a source file. */
    private int[] counts(String sourceClass) {
        // Returns {covered, total}; a source file with no analyzed methods gives {0, 0}.
        List<String> methods = model.methodsOfSourceFile(sourceClass);
        int covered = 0;
        for (String m : methods) {
            if (model.isCovered("methods", m)) covered++;
        }
        return new int[] {covered, methods.size()};
    }

    /** Packages as folders; classes with their covered/analyzed method count and a tinted icon. */
    private final class Renderer extends DefaultTreeCellRenderer {
        private final Icon folder = AppTheme.icon("folder", 16, AppTheme::textMuted);
        private final Icon manifest = AppTheme.icon("android", 16, AppTheme::accent);
        private final Icon uncovered = AppTheme.icon("file", 16, AppTheme::textMuted);
        private final Icon partial = AppTheme.icon("file", 16, AppTheme::partial);
        private final Icon covered = AppTheme.icon("file", 16, AppTheme::covered);

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            // The base call sets the selection colours and the node text; folder and manifest rows
            // keep that text, and only class rows replace it below.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            String text = (String) ((DefaultMutableTreeNode) value).getUserObject();
            setFont(AppTheme.font(13f));
            if (!leaf) {
                setIcon(folder);
            } else if (!classNodes.containsKey(text)) {
                setIcon(manifest);
            } else {
                int[] c = counts(text);
                // Zero covered is tested first, so 0/0 gets the uncovered icon rather than the
                // covered one. All covered, such as 5/5, gets covered; anything else, such as 2/5,
                // gets partial.
                setIcon(c[0] == 0 ? uncovered : c[0] == c[1] ? covered : partial);
                // The count suffix, such as "   3/5 methods", is left off when the file has no
                // analyzed methods.
                setText(Names.simpleName(text) + (c[1] == 0 ? "" : "   " + c[0] + "/" + c[1] + " methods"));
            }
            return this;
        }
    }
}
