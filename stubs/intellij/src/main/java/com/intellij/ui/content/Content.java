/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

/** A component shown in a tool window. */
public class Content implements Disposable {

    private final JComponent component;

    Content(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    /** Disposes {@code disposer} together with this content. */
    public void setDisposer(Disposable disposer) {
        Disposer.register(this, disposer);
    }

    @Override
    public void dispose() {
        // Holds nothing itself; its disposer is its child and goes first.
    }
}
