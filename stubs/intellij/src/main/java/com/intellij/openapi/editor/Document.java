/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.editor;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** The text an editor shows, with \n line breaks. */
public class Document extends PlainDocument {

    public String getText() {
        try {
            return getText(0, getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setText(CharSequence text) {
        try {
            // This stub makes no write-action check, while the IDE's document throws when it is
            // changed outside a write action.
            remove(0, getLength());
            insertString(0, text.toString(), null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number of lines; 0 for an empty text. */
    public int getLineCount() {
        return getLength() == 0 ? 0 : getDefaultRootElement().getElementCount();
    }
}
