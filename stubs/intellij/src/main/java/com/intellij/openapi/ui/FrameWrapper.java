/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/** A separate window around a component; closing the window disposes it. */
public class FrameWrapper implements Disposable {

    private final String title;
    private JComponent component;
    private JComponent focused;
    private Dimension size = new Dimension(800, 600);
    private boolean closeOnEsc;
    private JFrame frame;

    public FrameWrapper(Project project, String dimensionKey, boolean isDialog, String title) {
        // The project, dimensionKey and isDialog are ignored here; IntelliJ uses the key to
        // remember the window's size.
        this.title = title;
    }

    public void setComponent(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    public void setPreferredFocusedComponent(JComponent component) {
        focused = component;
    }

    public void setSize(Dimension size) {
        this.size = size;
    }

    public void closeOnEsc() {
        closeOnEsc = true;
    }

    /** Shows the window; without a screen it only keeps its component. */
    public void show() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        frame = new JFrame(title);
        frame.add(component);
        frame.setSize(size);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Disposer.dispose(FrameWrapper.this);
            }
        });
        if (closeOnEsc) {
            frame.getRootPane().registerKeyboardAction(e -> Disposer.dispose(this),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        if (focused != null) {
            focused.requestFocusInWindow();
        }
    }

    @Override
    public void dispose() {
        if (frame != null) {
            frame.dispose();
        }
    }
}
