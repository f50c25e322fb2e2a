/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/** The tool windows registered for one project. */
public class ToolWindowManager {

    private static final Map<Project, ToolWindowManager> MANAGERS = new IdentityHashMap<>();

    private final Project project;
    private final Map<String, Window> windows = new LinkedHashMap<>();

    private ToolWindowManager(Project project) {
        this.project = project;
    }

    public static synchronized ToolWindowManager getInstance(Project project) {
        ToolWindowManager manager = MANAGERS.get(project);
        if (manager == null) {
            manager = new ToolWindowManager(project);
            MANAGERS.put(project, manager);
            Disposer.register(project, () -> {
                synchronized (ToolWindowManager.class) {
                    MANAGERS.remove(project);
                }
            });
        }
        return manager;
    }

    /** The tool window registered under {@code id}, or null. */
    public ToolWindow getToolWindow(String id) {
        return windows.get(id);
    }

    /** Registers a tool window that {@code factory} fills when it is first activated. */
    public Window register(String id, ToolWindowFactory factory) {
        Window window = new Window(project, id, factory);
        windows.put(id, window);
        return window;
    }

    public Collection<Window> getToolWindows() {
        return windows.values();
    }

    /** A registered tool window; the IDE window shows its component and its title actions. */
    public static final class Window implements ToolWindowEx {

        private final Project project;
        private final String id;
        private ToolWindowFactory factory;
        private final JPanel component = new JPanel(new BorderLayout());
        private final ContentManager contents;
        private List<AnAction> titleActions = List.of();
        private DefaultActionGroup gearActions = new DefaultActionGroup();
        private Runnable onShow = () -> { };

        Window(Project project, String id, ToolWindowFactory factory) {
            this.project = project;
            this.id = id;
            this.factory = factory;
            contents = new ContentManager(project, component);
        }

        public String getId() {
            return id;
        }

        public List<AnAction> getTitleActions() {
            return titleActions;
        }

        public DefaultActionGroup getGearActions() {
            return gearActions;
        }

        /** What makes the tool window visible; without a screen, nothing. */
        public void setOnShow(Runnable onShow) {
            this.onShow = onShow;
        }

        @Override
        public ContentManager getContentManager() {
            return contents;
        }

        @Override
        public void setTitleActions(List<AnAction> actions) {
            titleActions = List.copyOf(actions);
        }

        @Override
        public void setAdditionalGearActions(DefaultActionGroup group) {
            gearActions = group;
        }

        @Override
        public JComponent getComponent() {
            return component;
        }

        @Override
        public void activate(Runnable runnable) {
            onShow.run();
            if (factory != null) {
                ToolWindowFactory f = factory;
                factory = null;
                f.createToolWindowContent(project, this);
            }
            if (runnable != null) {
                runnable.run();
            }
        }

        @Override
        public void stretchWidth(int value) {
            // Unlike IntelliJ, this does nothing unless the panel sits inside a JSplitPane.
            JSplitPane split = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, component);
            if (split != null) {
                split.setDividerLocation(split.getDividerLocation() - value);
            }
        }
    }
}
