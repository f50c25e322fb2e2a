/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;

/** XML files. */
public final class XmlFileType implements FileType {

    public static final XmlFileType INSTANCE = new XmlFileType();

    private XmlFileType() {
    }
}
