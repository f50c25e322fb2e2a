/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.vfs;

import java.io.File;

/** A file chosen to be saved, which may not exist yet. */
public class VirtualFileWrapper {

    private final File file;

    public VirtualFileWrapper(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
