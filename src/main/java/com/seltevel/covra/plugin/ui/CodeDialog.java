package com.seltevel.covra.plugin.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.FrameWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.ui.JBUI;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

/**
 * Opens the decompiled-code viewer in its own window.
 */
public class CodeDialog {

    private CodeDialog() {
    }

    /**
     * Shows the class of {@code target}. {@code onClose} runs when the window is disposed.
     */
    public static CodeViewer show(Project project, CodeManager codeManager, CoverageModel model,
                                  String target, Runnable onClose) {
        // Nested classes are titled by their top-level class's simple name.
        String title = Names.simpleName(Names.topLevelClass(className(target))) + " — decompiled source";
        FrameWrapper frame = new FrameWrapper(project, "covra.code.viewer", false, title);
        CodeViewer viewer = new CodeViewer(project, frame, codeManager, model, null);
        // Targets starting with "<" are method targets, as in className. They are passed on as the
        // element to show, and class targets pass null.
        viewer.showClass(className(target),
                target.startsWith("<") ? target : null);
        frame.setComponent(viewer);
        frame.setPreferredFocusedComponent(viewer);
        frame.setSize(JBUI.size(1040, 780));
        frame.closeOnEsc();
        if (onClose != null) {
            // Registered as a child of the frame, onClose runs when the frame is disposed,
            // including a close by Esc.
            Disposer.register(frame, onClose::run);
        }
        frame.show();
        return viewer;
    }

    /**
     * The class of a method target, or the target itself.
     */
    private static String className(String target) {
        return target.startsWith("<") ? Names.classOf("methods", target) : target;
    }
}
