/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;

/** An action that may run at any time. */
public abstract class DumbAwareAction extends AnAction implements DumbAware {

    protected DumbAwareAction() {
    }

    protected DumbAwareAction(String text) {
        super(text, null, null);
    }

    /** An action named {@code text} that runs {@code perform}. */
    public static DumbAwareAction create(String text, Consumer<? super AnActionEvent> perform) {
        return new DumbAwareAction(text) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                perform.accept(e);
            }
        };
    }
}
