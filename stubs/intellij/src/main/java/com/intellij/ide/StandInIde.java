/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part of loading the plug-in, nothing more: reads META-INF/plugin.xml from the
 * classpath and opens one window per project named on the command line (one default project when
 * none), with a Tools menu holding the declared actions and a side panel per declared tool window.
 */
public final class StandInIde {

    private static Document pluginXml;

    private StandInIde() {
    }

    public static void main(String[] args) {
        List<String> names = args.length == 0 ? List.of("Default project") : List.of(args);
        SwingUtilities.invokeLater(() -> {
            List<AnAction> tools = toolsActions();
            for (String name : names) {
                show(openProject(name), tools);
            }
        });
    }

    /** The plug-in's META-INF/plugin.xml. */
    public static synchronized Document pluginXml() {
        if (pluginXml == null) {
            URL url = StandInIde.class.getResource("/META-INF/plugin.xml");
            if (url == null) {
                throw new IllegalStateException("META-INF/plugin.xml is not on the classpath");
            }
            try {
                pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + url, e);
            }
        }
        return pluginXml;
    }

    /** Opens a project and registers each declared tool window; its factory fills it on first activation. */
    public static Project openProject(String name) {
        Project project = new Project(name);
        // Every declared tool window is registered for every project. The platform's
        // shouldBeAvailable check and the declared anchor are not applied here.
        for (Element e : elements(pluginXml(), "toolWindow")) {
            ToolWindowManager.getInstance(project).register(e.getAttribute("id"),
                    (ToolWindowFactory) create(e.getAttribute("factoryClass")));
        }
        return project;
    }

    /** The declared actions added to the Tools menu, with their declared text and description. */
    public static List<AnAction> toolsActions() {
        List<AnAction> actions = new ArrayList<>();
        for (Element e : elements(pluginXml(), "action")) {
            boolean tools = false;
            for (Element group : elements(e, "add-to-group")) {
                tools |= group.getAttribute("group-id").equals("ToolsMenu");
            }
            // Only actions added to ToolsMenu are created, while the platform also registers
            // actions declared for other groups or for none.
            if (tools) {
                AnAction action = (AnAction) create(e.getAttribute("class"));
                action.getTemplatePresentation().setText(e.getAttribute("text"));
                action.getTemplatePresentation().setDescription(e.getAttribute("description"));
                actions.add(action);
            }
        }
        return actions;
    }

    /** Runs the action's update, then the action when it is enabled. */
    public static void perform(AnAction action, Project project) {
        // The event gets a fresh Presentation, while the platform hands update a copy of the
        // action's template presentation.
        AnActionEvent event = new AnActionEvent(project, new Presentation());
        action.update(event);
        if (event.getPresentation().isEnabled()) {
            action.actionPerformed(event);
        }
    }

    private static void show(Project project, List<AnAction> tools) {
        JFrame frame = new JFrame(project.getName() + " - Stand-in IDE");
        JMenu menu = new JMenu("Tools");
        for (AnAction action : tools) {
            menu.add(item(action, project));
        }
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        frame.setJMenuBar(bar);

        JPanel side = new JPanel(new GridLayout(1, 0));
        side.setVisible(false);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JLabel("The plug-in's actions are in the Tools menu.", SwingConstants.CENTER), side);
        split.setResizeWeight(1);
        frame.add(split);
        Timer updates = new Timer(500, null);
        for (ToolWindowManager.Window window : ToolWindowManager.getInstance(project).getToolWindows()) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
            JPanel header = new JPanel(new BorderLayout());
            header.add(new JLabel(" " + window.getId()), BorderLayout.WEST);
            header.add(buttons, BorderLayout.EAST);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(header, BorderLayout.NORTH);
            panel.add(window.getComponent(), BorderLayout.CENTER);
            side.add(panel);
            window.setOnShow(() -> {
                if (!side.isVisible()) {
                    side.setVisible(true);
                    split.setDividerLocation(split.getWidth() * 2 / 3);
                    split.validate();
                }
            });
            updates.addActionListener(e -> updateTitle(window, buttons, project));
        }
        updates.start();
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                updates.stop();
                Disposer.dispose(project);
            }
        });
        frame.setSize(1400, 900);
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }

    /** Title actions as buttons enabled by their update, and the gear actions as an options menu. */
    private static void updateTitle(ToolWindowManager.Window window, JPanel buttons, Project project) {
        if (buttons.getClientProperty(StandInIde.class) != window.getTitleActions()) {
            buttons.removeAll();
            for (AnAction action : window.getTitleActions()) {
                Presentation p = action.getTemplatePresentation();
                JButton button = new JButton(p.getText(), p.getIcon());
                button.setToolTipText(p.getDescription());
                button.putClientProperty(AnAction.class, action);
                button.addActionListener(e -> perform(action, project));
                buttons.add(button);
            }
            JButton gear = new JButton("Options");
            gear.addActionListener(e -> {
                JPopupMenu popup = new JPopupMenu();
                for (AnAction action : window.getGearActions().getChildActions()) {
                    popup.add(item(action, project));
                }
                popup.show(gear, 0, gear.getHeight());
            });
            buttons.add(gear);
            buttons.putClientProperty(StandInIde.class, window.getTitleActions());
            buttons.revalidate();
        }
        for (Component c : buttons.getComponents()) {
            if (((JButton) c).getClientProperty(AnAction.class) instanceof AnAction action) {
                AnActionEvent event = new AnActionEvent(project, new Presentation());
                action.update(event);
                c.setEnabled(event.getPresentation().isEnabled());
            }
        }
    }

    private static JMenuItem item(AnAction action, Project project) {
        JMenuItem item = new JMenuItem(action.getTemplatePresentation().getText());
        item.setToolTipText(action.getTemplatePresentation().getDescription());
        item.addActionListener(e -> perform(action, project));
        return item;
    }

    private static List<Element> elements(Object parent, String tag) {
        NodeList nodes = parent instanceof Document d ? d.getElementsByTagName(tag)
                : ((Element) parent).getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
