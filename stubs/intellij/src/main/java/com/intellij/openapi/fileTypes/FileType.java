/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.fileTypes;

/** A kind of file an editor shows. */
public interface FileType {
}
