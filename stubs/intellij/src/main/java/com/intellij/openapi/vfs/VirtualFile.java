/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.vfs;

import java.io.File;

/** A file of the local file system. */
public class VirtualFile {

    private final File file;

    /**
     * Abstract in IntelliJ; here built straight from a File.
     */
    public VirtualFile(File file) {
        this.file = file;
    }

    /** The absolute path, with '/' separators. */
    public String getPath() {
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }
}
