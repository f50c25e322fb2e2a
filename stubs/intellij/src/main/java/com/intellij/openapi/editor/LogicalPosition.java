/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor;

/** A line and a column, both from 0. */
public class LogicalPosition {

    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
