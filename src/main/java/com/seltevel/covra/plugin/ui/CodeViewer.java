/*
 * Shows the source of a selected class, or an XML file, in a read-only IntelliJ viewer and paints
 * method coverage marks over it. showClass and showItem get the text through CodeManager, load it
 * into the single Document with setContent, then call refreshCoverage to repaint the line
 * highlighters and focus to move the caret; showFile loads XML and clears the marks. The fields
 * sourceClass, focusMethod and xml record what is on screen and gate the header buttons,
 * refreshCoverage and reloading. A CardLayout switches between the editor and an empty-state
 * message, and dispose releases the editor when the parent is disposed.
 */
package com.seltevel.covra.plugin.ui;

import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColorUtil;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * Center panel that shows the decompiled JADX source of the selected element.
 *
 * <p>The source is a real IntelliJ editor (read-only): syntax highlighting,
 * line numbers, code folding, find and copy for free. On top of that it paints
 * method coverage marks next to the located declaration lines: covered,
 * partially covered or not covered.
 */
public class CodeViewer extends JPanel implements Disposable {

    private final Project project;
    private final CodeManager codeManager;
    private final CoverageModel model;
    private final Document document;
    private final EditorEx editor;
    /**
     * Holds every highlighter added by addLine, so clearOverlay removes exactly these before
     * repainting and leaves any other markup on the editor alone.
     */
    private final List<RangeHighlighter> overlay = new ArrayList<>();
    private final JLabel fileLabel = Helper.label(" ", AppTheme.semibold(13), "Covra.text");
    private final JLabel coverageLabel = Helper.muted(" ");
    private final JPanel cards = Helper.transparent(new CardLayout());
    private final JTextArea emptyMessage = Helper.paragraph("", AppTheme.font(13), "Covra.textMuted");
    /**
     * Receives the method signature, or the source class when there is none; when it is null the
     * pop-out button is never created.
     */
    private final Consumer<String> onPopOut;

    private String sourceClass; // what is being shown (class, or XML title)
    private String focusMethod; // method signature, when applicable
    /**
     * True while an XML file is shown: it turns off coverage marks and pop-out, and forces the
     * next showClass to reload the text even for the same class name.
     */
    private boolean xml;

    /**
     * The type last given to the highlighter; setContent compares it by identity so the
     * highlighter is rebuilt only when the type changes.
     */
    private com.intellij.openapi.fileTypes.FileType fileType;

    public CodeViewer(Project project, Disposable parent, CodeManager codeManager, CoverageModel model,
                      Consumer<String> onPopOut) {
        super(new BorderLayout());
        this.project = project;
        this.codeManager = codeManager;
        this.model = model;
        this.onPopOut = onPopOut;
        setOpaque(false);

        document = EditorFactory.getInstance().createDocument("");
        // A viewer is read-only; every later content change replaces this one document's text
        // rather than creating another editor.
        editor = (EditorEx) EditorFactory.getInstance().createViewer(document, project, EditorKind.MAIN_EDITOR);
        EditorSettings settings = editor.getSettings();
        settings.setLineNumbersShown(true);
        settings.setFoldingOutlineShown(true);
        settings.setLineMarkerAreaShown(true);
        settings.setCaretRowShown(true);
        settings.setUseSoftWraps(false);
        settings.setAdditionalLinesCount(1);
        settings.setRightMarginShown(false);
        // Registering with the parent makes dispose run when the parent is disposed, which
        // releases the editor.
        Disposer.register(parent, this);

        add(createHeader(), BorderLayout.NORTH);

        // Two states: the editor, or a centered empty state when there is
        // nothing to show (no session, a synthetic class…).
        JPanel emptyPanel = Helper.transparent(new GridBagLayout());
        JPanel emptyInner = Helper.stack(10, new JLabel(AppTheme.icon("code", 32, AppTheme::textMuted)), emptyMessage);
        emptyMessage.setColumns(34);
        emptyInner.setBorder(Helper.padding(20, 20, 20, 20));
        emptyPanel.add(emptyInner);
        cards.add(editor.getComponent(), "code");
        cards.add(emptyPanel, "empty");
        add(cards, BorderLayout.CENTER);

        // Starting in the empty state leaves sourceClass null, so find and pop-out do nothing
        // until something is loaded.
        showEmpty("Select an item to see its decompiled source.");
    }

    private JComponent createHeader() {
        JPanel header = Helper.panel(new BorderLayout(10, 0), "Covra.surface");
        header.setBorder(Helper.line(0, 0, 1, 0, 8, 14, 8, 8));
        JPanel text = Helper.stack(1, fileLabel, coverageLabel);
        header.add(text, BorderLayout.CENTER);

        JPanel actions = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        actions.add(Helper.iconButton("search", "Find in file", e -> {
            // isCodeShown checks sourceClass only, so find also works for XML files.
            if (isCodeShown()) {
                com.intellij.find.EditorSearchSession.start(editor, project);
            }
        }));
        // Copies the whole document text, not the current selection.
        actions.add(Helper.iconButton("copy", "Copy source", e ->
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new java.awt.datatransfer.StringSelection(document.getText()), null)));
        if (onPopOut != null) {
            actions.add(Helper.iconButton("external", "Open in a separate window", e -> {
                // Pop-out is only offered for Java source, because for XML sourceClass holds a
                // display title, not a class name.
                if (sourceClass != null && !xml) {
                    onPopOut.accept(focusMethod != null ? focusMethod : sourceClass);
                }
            }));
        }
        header.add(actions, BorderLayout.EAST);
        return header;
    }

    private boolean isCodeShown() {
        return sourceClass != null;
    }

    /** Shows a guidance message instead of code. */
    public void showEmpty(String message) {
        // With sourceClass null, isCodeShown is false and refreshCoverage returns at once; the
        // document text and overlay stay as they are until the next show.
        sourceClass = null;
        focusMethod = null;
        fileLabel.setText(" ");
        fileLabel.setIcon(null);
        coverageLabel.setText(" ");
        emptyMessage.setText(message);
        ((CardLayout) cards.getLayout()).show(cards, "empty");
    }

    private void setContent(String text, com.intellij.openapi.fileTypes.FileType type) {
        if (type != fileType) {
            fileType = type;
            editor.setHighlighter(EditorHighlighterFactory.getInstance().createEditorHighlighter(project, type));
        }
        // IntelliJ documents accept only \n line separators, so \r\n and \r are converted first;
        // focus also relies on this when it splits the text on \n.
        String normalized = StringUtil.convertLineSeparators(text);
        // Document changes have to run inside a write action.
        ApplicationManager.getApplication().runWriteAction(() -> document.setText(normalized));
    }

    /**
     * Shows the decompiled source for {@code className} and, if
     * {@code methodSignature} is given, scrolls to that method and highlights
     * it. Returns {@code false} when no source exists (synthetic class,
     * JADX failure) so the caller decides what to do.
     */
    public boolean showClass(String className, String methodSignature) {
        // The returned source name, not className, keys the text, the file label and the coverage
        // lookup, while focus still uses className to find the declaration inside that text.
        String source = codeManager.sourceClassFor(className);
        String code = codeManager.getSource(source);
        if (code == null) {
            // The message depends on whether sources exist for the session at all or only this
            // class has none.
            showEmpty(codeManager.isAvailable()
                    ? "JADX produced no source for " + className + ". It may be a synthetic class, or one that failed to decompile."
                    : "Decompiled sources are not available for this session. Start a new session with \"Decompile with JADX\" enabled to browse the code.");
            return false;
        }

        // Selecting another method of the class already shown as Java skips the reload, so when no
        // target line is found the caret stays where the user left it.
        boolean sameFile = source.equals(sourceClass) && !xml;
        sourceClass = source;
        focusMethod = methodSignature;
        xml = false;

        if (!sameFile) {
            setContent(code, JavaFileType.INSTANCE);
        }
        // For example com.a.Foo is shown as com/a/Foo.java.
        fileLabel.setText(source.replace('.', '/') + ".java");
        fileLabel.setIcon(AppTheme.icon("file", 15, AppTheme::textMuted));
        ((CardLayout) cards.getLayout()).show(cards, "code");

        // Marks are repainted on every call, even when the text was not reloaded, so a new
        // focusMethod gets its tint.
        refreshCoverage();
        focus(methodSignature, className, sameFile);
        return true;
    }

    /** Shows a plain XML file with its real syntax. */
    public void showFile(Path file, String title) {
        try {
            // readString decodes as UTF-8 and throws on unreadable or malformed files; both cases
            // land in the catch below.
            String content = Files.readString(file);
            // The title goes into sourceClass so find works, while xml set to true keeps coverage
            // and pop-out off.
            sourceClass = title;
            focusMethod = null;
            xml = true;
            setContent(content, XmlFileType.INSTANCE);
            // Marks from a previous Java file would point at unrelated lines, so they are removed.
            clearOverlay();
            editor.getCaretModel().moveToOffset(0);
            editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
            fileLabel.setText(title);
            fileLabel.setIcon(AppTheme.icon("file", 15, AppTheme::textMuted));
            coverageLabel.setText(file.toString());
            ((CardLayout) cards.getLayout()).show(cards, "code");
        } catch (Exception e) {
            // showEmpty resets sourceClass and focusMethod so the buttons go idle again.
            showEmpty("Could not read " + file + ".");
        }
    }

    private void clearOverlay() {
        for (RangeHighlighter h : overlay) {
            editor.getMarkupModel().removeHighlighter(h);
        }
        overlay.clear();
    }

    /** Paints a line with a background tint and, optionally, a gutter icon. */
    private void addLine(int line, Color background, Icon icon, String tooltip) {
        // Lines outside the current document are ignored, for example an index computed from text
        // that has since been replaced.
        if (line < 0 || line >= document.getLineCount()) {
            return;
        }
        TextAttributes attributes = new TextAttributes();
        attributes.setBackgroundColor(background);
        // One layer below SELECTION keeps a user's text selection visible over the coverage tint.
        RangeHighlighter h = editor.getMarkupModel().addLineHighlighter(line, HighlighterLayer.SELECTION - 1, attributes);
        if (icon != null) {
            h.setGutterIconRenderer(new CoverageGutterIcon(icon, tooltip));
        }
        overlay.add(h);
    }

    /** Recalculates the covered/not-covered marks from the method coverage. */
    public void refreshCoverage() {
        // Callers may request a refresh after the editor was released, or while XML or nothing is
        // shown.
        if (sourceClass == null || xml || editor.isDisposed()) {
            return;
        }
        clearOverlay();
        List<String> methods = model.methodsOfSourceFile(sourceClass);
        // Returns a map from zero-based line index to the coverage state and methods declared on
        // that line, found in the current document text.
        var lines = codeManager.methodCoverage(sourceClass, document.getText(), methods, model.coveredSet("methods"));
        int covered = 0;
        // The count covers every analyzed method of the file, whether or not its declaration was
        // located, so the label can read "3 of 5 methods covered" next to "4 declarations
        // located".
        for (String m : methods) {
            if (model.isCovered("methods", m)) covered++;
        }
        for (var e : lines.entrySet()) {
            CodeManager.LineState state = e.getValue().state();
            // Any state other than COVERED or PARTIAL is painted as not covered.
            String key = state == CodeManager.LineState.COVERED ? "Covra.lineCovered"
                    : state == CodeManager.LineState.PARTIAL ? "Covra.linePartial" : "Covra.lineUncovered";
            Icon icon = state == CodeManager.LineState.COVERED
                    ? AppTheme.icon("check-circle", 13, AppTheme::covered)
                    : state == CodeManager.LineState.PARTIAL
                    ? AppTheme.icon("check-circle", 13, AppTheme::partial)
                    : AppTheme.icon("circle", 13, AppTheme::danger);
            addLine(e.getKey(), schemeColor(key), icon, tooltip(e.getValue()));
        }
        // Avoids a percentage computed over zero methods.
        if (methods.isEmpty()) {
            coverageLabel.setText("No analyzed methods in this file");
        } else {
            // For example 3 covered of 4 gives 100.0 * 3 / 4 = 75.0 passed to Helper.percent.
            coverageLabel.setText(covered + " of " + methods.size() + " methods covered ("
                    + Helper.percent(100.0 * covered / methods.size()) + ")  ·  " + lines.size() + " declarations located");
        }
        if (focusMethod != null) {
            // A light tint on the declaration line so the eye finds it within
            // the covered lines without losing the read of what is covered.
            List<Integer> candidates = codeManager.findMethodLines(document.getText(), focusMethod);
            // Only the first matching line gets the tint, as in focus.
            if (!candidates.isEmpty()) {
                // Added after the coverage tints, on the same layer, with no gutter icon, so the
                // coverage icon on that line remains.
                addLine(candidates.get(0), schemeColor("Covra.lineSelected"), null, null);
            }
        }
    }

    /** Coverage color adjusted to the scheme's light or dark variant. */
    private Color schemeColor(String key) {
        // The editor scheme's background decides the light or dark variant, so tints follow the
        // editor rather than the panel.
        return AppTheme.color(key, ColorUtil.isDark(editor.getColorsScheme().getDefaultBackground()));
    }

    private static String tooltip(CodeManager.LineCoverage lc) {
        // Tooltip text is HTML: the state label, then one code line per method on that line.
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(lc.state() == CodeManager.LineState.COVERED ? "Covered"
                : lc.state() == CodeManager.LineState.PARTIAL ? "Partially covered" : "Not covered");
        for (String m : lc.methods) {
            // Angle brackets are escaped so signatures containing generics show as text instead of
            // being read as tags.
            sb.append("<br><code>").append(m.replace("<", "&lt;").replace(">", "&gt;")).append("</code>");
        }
        return sb.append("</html>").toString();
    }

    /**
     * The target line comes from the method signature first, then from the class declaration,
     * otherwise the view goes to the top unless keepPosition is set.
     */
    private void focus(String methodSignature, String className, boolean keepPosition) {
        int line = -1;
        String text = document.getText();
        if (methodSignature != null) {
            List<Integer> candidates = codeManager.findMethodLines(text, methodSignature);
            if (!candidates.isEmpty()) {
                line = candidates.get(0);
            }
        }
        if (line < 0 && className != null) {
            String simple = Names.simpleName(className);
            // Takes the part after the last '$', or the whole simple name when there is none,
            // since lastIndexOf returns -1 and the substring starts at 0; Outer$Inner gives Inner.
            String inner = simple.substring(simple.lastIndexOf('$') + 1);
            // All-digit names such as the 1 of Outer$1 have no class declaration to search for.
            if (!inner.matches("\\d+")) {
                // Limit -1 keeps trailing empty lines, so array indices match document line
                // numbers.
                String[] lines = text.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    // Pattern.quote and the word boundaries make "class Inner" match but not
                    // "class InnerHelper"; the first matching line wins.
                    if (lines[i].matches(".*\\b(class|interface|enum)\\s+" + java.util.regex.Pattern.quote(inner) + "\\b.*")) {
                        line = i;
                        break;
                    }
                }
            }
        }
        if (line < 0) {
            // When the same file is kept and no target is found, the caret and scroll stay put.
            if (!keepPosition) {
                editor.getCaretModel().moveToOffset(0);
                editor.getScrollingModel().scrollVertically(0);
            }
            return;
        }
        editor.getCaretModel().moveToLogicalPosition(new LogicalPosition(line, 0));
        // CENTER_UP scrolls the target line to the upper part of the view.
        editor.getScrollingModel().scrollToCaret(ScrollType.CENTER_UP);
    }

    /** Shows the decompiled source of a given table row. */
    public boolean showItem(String metric, String item) {
        // The table's metric and row item give the class, and the method when the row names one;
        // Names decides both.
        String cls = Names.classOf(metric, item);
        return showClass(cls, Names.methodOf(metric, item));
    }

    @Override
    public void dispose() {
        // The check stops the editor from being released twice.
        if (!editor.isDisposed()) {
            EditorFactory.getInstance().releaseEditor(editor);
        }
    }

    /** Gutter mark with a coverage icon and tooltip listing the methods. */
    private static final class CoverageGutterIcon extends com.intellij.openapi.editor.markup.GutterIconRenderer {

        private final Icon icon;
        private final String tooltip;

        CoverageGutterIcon(Icon icon, String tooltip) {
            this.icon = icon;
            this.tooltip = tooltip;
        }

        @Override
        public @NotNull Icon getIcon() {
            return icon;
        }

        @Override
        public String getTooltipText() {
            return tooltip;
        }

        @Override
        public boolean equals(Object o) {
            // Renderers are equal when tooltips match; the tooltip begins with the state, which
            // also picks the icon, so equal tooltips mean the same mark.
            return o instanceof CoverageGutterIcon c && java.util.Objects.equals(c.tooltip, tooltip);
        }

        @Override
        public int hashCode() {
            // Uses the tooltip alone, consistent with equals.
            return java.util.Objects.hashCode(tooltip);
        }
    }
}
