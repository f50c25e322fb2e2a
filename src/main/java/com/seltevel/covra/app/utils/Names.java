/*
 * String helpers that split coverage items into the parts the views show. classOf and methodOf
 * recognise items by metric: a method item is its signature, a statement item carries its
 * signature before ">|", and any other metric's item is taken as a class name. primary and
 * secondary build the two texts of a list row from these.
 */
package com.seltevel.covra.app.utils;

/**
 * How the views name coverage items: class names ("a.b.C$Inner"), Soot method signatures
 * ("&lt;a.b.C: void m(int)&gt;") and statement items, which keep their method as a prefix
 * ("&lt;a.b.C: void m(int)&gt;|x = 1").
 */
public final class Names {

    private Names() {
    }

    /** "a.b.C$Inner" gives "C$Inner". */
    public static String simpleName(String className) {
        // Without a '.', lastIndexOf gives -1 and the whole name is returned.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** "a.b.C$Inner" gives "a.b.C". */
    public static String topLevelClass(String className) {
        // Cuts at the first '$', so "a.B$C$1" gives "a.B".
        int i = className.indexOf('$');
        return i < 0 ? className : className.substring(0, i);
    }

    /** "a.b.C" gives "a.b"; a class without a package gives "". */
    public static String packageName(String className) {
        int i = className.lastIndexOf('.');
        return i < 0 ? "" : className.substring(0, i);
    }

    /** The declaring class of a method or statement; any other item is a class name already. */
    public static String classOf(String metric, String item) {
        String method = methodOf(metric, item);
        if (method == null) return item;
        int colon = method.indexOf(':');
        // Skips the leading '<': "<a.b.C: void m(int)>" has its colon at 6 and gives "a.b.C".
        return colon < 0 ? method : method.substring(1, colon);
    }

    /** The method signature of a method or statement item, else null. */
    public static String methodOf(String metric, String item) {
        if ("methods".equals(metric)) return item;
        if (!"statements".equals(metric)) return null;
        int end = item.indexOf(">|");
        // end + 1 keeps the closing '>': "<a.B: void m()>|x = 1" gives "<a.B: void m()>"; a
        // statement without ">|" gives null.
        return end < 0 ? null : item.substring(0, end + 1);
    }

    /**
     * What a row says: "m(int)" for a method, the statement itself for a statement, the simple
     * class name otherwise.
     */
    public static String primary(String metric, String item) {
        if ("methods".equals(metric)) return nameAndParameters(item);
        if ("statements".equals(metric)) {
            int end = item.indexOf(">|");
            // The text after ">|"; a statement without it is shown whole.
            return end < 0 ? item : item.substring(end + 2);
        }
        return simpleName(item);
    }

    /**
     * A row's context: the class of a method ("a.b.C"), the method of a statement ("C.m(int)"),
     * the package of a class or component ("a.b").
     */
    public static String secondary(String metric, String item) {
        if ("methods".equals(metric)) return classOf(metric, item);
        if ("statements".equals(metric)) {
            String method = methodOf(metric, item);
            // "<a.B: void m(int)>|x = 1" gives "B.m(int)"; a statement without a method prefix
            // gets an empty context.
            return method == null ? "" : simpleName(classOf("methods", method)) + "." + nameAndParameters(method);
        }
        return packageName(item);
    }

    /** "&lt;a.b.C: void m(int)&gt;" gives "m(int)": the subsignature without its return type. */
    private static String nameAndParameters(String signature) {
        int colon = signature.indexOf(": ");
        if (colon < 0) return signature;
        // Drops a trailing '>' and then everything up to the first space, the return type: "void
        // m(int)" gives "m(int)", and a constructor gives "<init>(int)".
        String sub = signature.substring(colon + 2, signature.endsWith(">") ? signature.length() - 1 : signature.length());
        return sub.substring(sub.indexOf(' ') + 1);
    }
}
