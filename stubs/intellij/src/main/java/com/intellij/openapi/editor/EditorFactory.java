/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;

/** Makes documents and editors. */
public class EditorFactory {

    private static final EditorFactory INSTANCE = new EditorFactory();

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public Document createDocument(CharSequence text) {
        Document document = new Document();
        document.setText(text);
        return document;
    }

    /** A read-only editor of {@code document}. */
    public EditorEx createViewer(Document document, Project project, EditorKind kind) {
        return new EditorEx(document);
    }

    public void releaseEditor(EditorEx editor) {
        editor.release();
    }
}
