/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory.EditorHighlighter;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * A read-only editor: a text area whose line highlighters tint lines, with a gutter of line
 * numbers and highlighter icons, and a caret and scrolling that move.
 */
public class EditorEx {

    private static final int MARKER_WIDTH = 18;

    private final Document document;
    private final JTextArea area;
    private final EditorSettings settings;
    private final JComponent gutter = new Gutter();
    private final JPanel component = new JPanel(new BorderLayout());
    private final List<RangeHighlighter> highlighters = new ArrayList<>();
    private final CaretModel caretModel = new CaretModel();
    private final ScrollingModel scrollingModel = new ScrollingModel();
    private final MarkupModel markupModel = new MarkupModel();
    private final EditorColorsManager.EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    private boolean disposed;

    public EditorEx(Document document) {
        this.document = document;
        area = new JTextArea(document) {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(scheme.getDefaultBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                for (RangeHighlighter h : highlighters) {
                    Rectangle r = lineBounds(h.getLine());
                    if (r != null && h.getTextAttributes().getBackgroundColor() != null) {
                        g.setColor(h.getTextAttributes().getBackgroundColor());
                        g.fillRect(0, r.y, getWidth(), r.height);
                    }
                }
                super.paintComponent(g);
            }
        };
        area.setEditable(false);
        area.setOpaque(false);
        // The size is fixed at 13 here, while the IDE takes the font size from the colour scheme.
        area.setFont(new java.awt.Font(scheme.getEditorFontName(), java.awt.Font.PLAIN, 13));
        // The text was set or the caret moved: the gutter follows the line count.
        area.addCaretListener(e -> {
            gutter.revalidate();
            gutter.repaint();
        });
        settings = new EditorSettings(area);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setRowHeaderView(gutter);
        component.add(scroll, BorderLayout.CENTER);
    }

    public JComponent getComponent() {
        return component;
    }

    /** The text area itself. */
    public JTextArea getContentComponent() {
        return area;
    }

    public EditorSettings getSettings() {
        return settings;
    }

    public EditorColorsManager.EditorColorsScheme getColorsScheme() {
        return scheme;
    }

    public void setHighlighter(EditorHighlighter highlighter) {
        // Plain text: the stand-in colours no syntax.
    }

    public CaretModel getCaretModel() {
        return caretModel;
    }

    public ScrollingModel getScrollingModel() {
        return scrollingModel;
    }

    public MarkupModel getMarkupModel() {
        return markupModel;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Called by EditorFactory.releaseEditor. */
    public void release() {
        disposed = true;
    }

    private int lineOf(int offset) {
        try {
            return area.getLineOfOffset(offset);
        } catch (BadLocationException e) {
            return -1;
        }
    }

    /** Where the line is painted, or null when it is not laid out. */
    private Rectangle lineBounds(int line) {
        try {
            Rectangle2D r = area.modelToView2D(area.getLineStartOffset(line));
            return r == null ? null : r.getBounds();
        } catch (BadLocationException e) {
            return null;
        }
    }

    /** Moves the caret. */
    public final class CaretModel {

        public void moveToOffset(int offset) {
            area.setCaretPosition(Math.max(0, Math.min(offset, document.getLength())));
        }

        public void moveToLogicalPosition(LogicalPosition position) {
            try {
                // A column past the line's end runs on into the following lines here, while the
                // IDE keeps the caret on the given line.
                moveToOffset(area.getLineStartOffset(position.line) + position.column);
            } catch (BadLocationException e) {
                moveToOffset(document.getLength());
            }
        }
    }

    /** Scrolls the view. */
    public final class ScrollingModel {

        public void scrollToCaret(ScrollType type) {
            Rectangle r = lineBounds(lineOf(area.getCaretPosition()));
            if (r == null) {
                return;
            }
            if (type == ScrollType.CENTER_UP) {
                int height = area.getVisibleRect().height;
                r = new Rectangle(0, Math.max(0, r.y - height / 3), 1, height);
            }
            area.scrollRectToVisible(r);
        }

        public void scrollVertically(int y) {
            area.scrollRectToVisible(new Rectangle(0, y, 1, area.getVisibleRect().height));
        }
    }

    /** The editor's line highlighters. */
    public final class MarkupModel {

        public RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes attributes) {
            // The layer is dropped, so highlighters paint in the order added, while the IDE orders
            // them by layer. A line outside the document is accepted and paints nothing, because
            // lineBounds gives null, while the IDE throws IndexOutOfBoundsException.
            RangeHighlighter h = new RangeHighlighter(line, attributes);
            highlighters.add(h);
            area.repaint();
            gutter.repaint();
            return h;
        }

        public void removeHighlighter(RangeHighlighter highlighter) {
            highlighters.remove(highlighter);
            area.repaint();
            gutter.repaint();
        }
    }

    /** Line numbers and the highlighters' icons, with their tooltips. */
    private final class Gutter extends JComponent {

        Gutter() {
            setToolTipText("");
        }

        private int numbersWidth() {
            int digits = String.valueOf(Math.max(1, document.getLineCount())).length();
            return settings.isLineNumbersShown() ? getFontMetrics(area.getFont()).charWidth('0') * digits + 10 : 0;
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(numbersWidth() + (settings.isLineMarkerAreaShown() ? MARKER_WIDTH : 0),
                    area.getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            int numbers = numbersWidth();
            g.setFont(area.getFont());
            g.setColor(Color.GRAY);
            FontMetrics fm = g.getFontMetrics();
            for (int line = 0; numbers > 0 && line < document.getLineCount(); line++) {
                Rectangle r = lineBounds(line);
                if (r == null) {
                    break;
                }
                String n = String.valueOf(line + 1);
                g.drawString(n, numbers - 6 - fm.stringWidth(n), r.y + fm.getAscent());
            }
            for (RangeHighlighter h : highlighters) {
                GutterIconRenderer renderer = h.getGutterIconRenderer();
                Rectangle r = lineBounds(h.getLine());
                if (renderer != null && r != null && settings.isLineMarkerAreaShown()) {
                    Icon icon = renderer.getIcon();
                    icon.paintIcon(this, g, numbers + 1, r.y + (r.height - icon.getIconHeight()) / 2);
                }
            }
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            int line = lineOf(area.viewToModel2D(new Point(0, e.getY())));
            for (RangeHighlighter h : highlighters) {
                if (h.getLine() == line && h.getGutterIconRenderer() != null) {
                    return h.getGutterIconRenderer().getTooltipText();
                }
            }
            return null;
        }
    }
}
