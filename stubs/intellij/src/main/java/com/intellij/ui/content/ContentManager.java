/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/** The contents of one tool window; the last one added is shown. */
public class ContentManager {

    private final Disposable parent;
    private final JComponent holder;
    private final List<Content> contents = new ArrayList<>();

    /** Contents go into {@code holder} and are disposed with {@code parent}. */
    public ContentManager(Disposable parent, JComponent holder) {
        this.parent = parent;
        this.holder = holder;
    }

    public void addContent(Content content) {
        contents.add(content);
        Disposer.register(parent, content);
        // Unlike IntelliJ's tabs, each new component takes the center here and hides the one
        // before.
        holder.add(content.getComponent(), BorderLayout.CENTER);
        holder.revalidate();
        holder.repaint();
    }

    public int getContentCount() {
        return contents.size();
    }

    public Content getContent(int index) {
        return contents.get(index);
    }
}
