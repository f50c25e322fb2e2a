/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/** A text field with extension icons beside its text; clicking one runs its action. */
public class ExtendableTextField extends JBTextField implements ExtendableTextComponent {

    private static final int GAP = 4;

    private final List<Extension> extensions = new ArrayList<>();

    public ExtendableTextField() {
        setToolTipText("");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Extension x = at(e.getX());
                if (x != null && x.getActionOnClick() != null) {
                    x.getActionOnClick().run();
                }
            }
        });
    }

    @Override
    public void addExtension(Extension extension) {
        extensions.add(extension);
        revalidate();
        repaint();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        Extension x = at(e.getX());
        return x == null ? null : x.getTooltip();
    }

    /** Room for the icons on both sides of the text. */
    @Override
    public Insets getInsets() {
        Insets in = (Insets) super.getInsets().clone();
        // Null while the text field's own constructor runs.
        for (Extension x : extensions == null ? List.<Extension>of() : extensions) {
            if (x.isIconBeforeText()) {
                in.left += x.getIcon(false).getIconWidth() + GAP;
            } else {
                in.right += x.getIcon(false).getIconWidth() + GAP;
            }
        }
        return in;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (Extension x : extensions) {
            // The hovered icon is never drawn here, unlike IntelliJ, which shows it under the
            // mouse.
            Icon icon = x.getIcon(false);
            icon.paintIcon(this, g, left(x), (getHeight() - icon.getIconHeight()) / 2);
        }
    }

    /** Where the extension's icon starts: leading icons from the left, the others from the right. */
    private int left(Extension extension) {
        Insets in = super.getInsets();
        int left = in.left;
        int right = getWidth() - in.right;
        for (Extension x : extensions) {
            int width = x.getIcon(false).getIconWidth() + GAP;
            if (!x.isIconBeforeText()) {
                right -= width;
            }
            if (x == extension) {
                return x.isIconBeforeText() ? left : right + GAP;
            }
            if (x.isIconBeforeText()) {
                left += width;
            }
        }
        return -1;
    }

    private Extension at(int px) {
        for (Extension x : extensions) {
            if (px >= left(x) && px < left(x) + x.getIcon(false).getIconWidth()) {
                return x;
            }
        }
        return null;
    }
}
