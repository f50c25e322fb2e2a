/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor;

/** Where an editor is used. */
public enum EditorKind {
    /**
     * The IDE has more kinds, such as UNTYPED and PREVIEW.
     */
    MAIN_EDITOR
}
