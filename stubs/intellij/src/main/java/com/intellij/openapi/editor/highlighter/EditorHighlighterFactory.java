/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

/** Makes the editor's syntax highlighters; the stand-in colours no syntax. */
public class EditorHighlighterFactory {

    private static final EditorHighlighterFactory INSTANCE = new EditorHighlighterFactory();

    public static EditorHighlighterFactory getInstance() {
        return INSTANCE;
    }

    public EditorHighlighter createEditorHighlighter(Project project, FileType type) {
        return new EditorHighlighter();
    }

    /** Plain text: paints no syntax colours. */
    public static final class EditorHighlighter {
    }
}
