/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.actionSystem;

import java.util.List;

/** A fixed list of actions, shown as a menu. */
public class DefaultActionGroup {

    private final List<AnAction> actions;

    public DefaultActionGroup(AnAction... actions) {
        this.actions = List.of(actions);
    }

    public List<AnAction> getChildActions() {
        return actions;
    }
}
