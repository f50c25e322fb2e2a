/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;

/** Java source files. */
public final class JavaFileType implements FileType {

    public static final JavaFileType INSTANCE = new JavaFileType();

    private JavaFileType() {
    }
}
