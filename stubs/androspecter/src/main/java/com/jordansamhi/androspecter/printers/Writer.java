/*
 * Stand-in for AndroSpecter's com.jordansamhi.androspecter.printers.Writer (the library is not
 * served by any registry CovRA can reach). Only the members CovRA calls.
 */
package com.jordansamhi.androspecter.printers;

/**
 * Prints one prefixed line per message: information and warnings to standard output, errors to
 * standard error.
 */
public class Writer {

    private static Writer instance;

    private Writer() {
    }

    public static synchronized Writer v() {
        if (instance == null) {
            instance = new Writer();
        }
        return instance;
    }

    public void pinfo(String message) {
        System.out.println("[*] " + message);
    }

    public void pwarning(String message) {
        System.out.println("[!] " + message);
    }

    public void perror(String message) {
        System.err.println("[x] " + message);
    }
}
