/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.vfs;

import java.io.File;

/** Finds local files. */
public class LocalFileSystem {

    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /** The file, or null when it does not exist. */
    public VirtualFile findFileByIoFile(File file) {
        return file.exists() ? new VirtualFile(file) : null;
    }
}
