/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/** The project an action runs in, and the presentation its update sets. */
public class AnActionEvent {

    private final Project project;
    private final Presentation presentation;

    public AnActionEvent(Project project, Presentation presentation) {
        this.project = project;
        this.presentation = presentation;
    }

    public Project getProject() {
        return project;
    }

    public Presentation getPresentation() {
        return presentation;
    }
}
