/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.util.text;

/** String helpers. */
public final class StringUtil {

    private StringUtil() {
    }

    /** The text with every \r\n and \r turned into \n. */
    public static String convertLineSeparators(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }
}
