/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** A user action: {@link #update} sets how it shows, {@link #actionPerformed} runs it. */
public abstract class AnAction {

    private final Presentation template = new Presentation();

    protected AnAction() {
    }

    public AnAction(String text, String description, Icon icon) {
        template.setText(text);
        template.setDescription(description);
        template.setIcon(icon);
    }

    public abstract void actionPerformed(AnActionEvent e);

    public void update(AnActionEvent e) {
    }

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    /** The text, description and icon the action was created with. */
    public final Presentation getTemplatePresentation() {
        return template;
    }
}
