/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.actionSystem;

/** The thread an action's update runs on; the stand-in updates on the event thread. */
public enum ActionUpdateThread {
    EDT, BGT
}
