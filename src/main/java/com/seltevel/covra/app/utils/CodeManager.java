package com.seltevel.covra.app.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The session's decompiled sources, and where the analyzed methods are declared in them.
 */
public class CodeManager {

    public enum LineState { COVERED, PARTIAL, UNCOVERED }

    /** The methods declared on one source line, and how many of them are covered. */
    public static class LineCoverage {
        public final List<String> methods = new ArrayList<>();
        /**
         * Number of entries in methods that are in the covered set, counted once per add in
         * methodCoverage.
         */
        private int covered;

        public LineState state() {
            // All covered gives COVERED, none UNCOVERED; 1 of 2 methods on a line gives PARTIAL.
            // methodCoverage never leaves methods empty.
            return covered == methods.size() ? LineState.COVERED : covered == 0 ? LineState.UNCOVERED : LineState.PARTIAL;
        }
    }

    private Map<String, File> decompiled = Map.of();

    /** Top-level class name to its decompiled .java file; empty when nothing was decompiled. */
    public void setDecompiledCode(Map<String, File> decompiled) {
        // The given map is stored as the reference passed in, not copied.
        this.decompiled = decompiled;
    }

    public boolean isAvailable() {
        return !decompiled.isEmpty();
    }

    /** The decompiled top-level classes, sorted: what the source browser lists. */
    public List<String> sourceClasses() {
        // The TreeMap copy sorts the names by string order without touching the held map.
        return new ArrayList<>(new TreeMap<>(decompiled).keySet());
    }

    /** The class whose file holds className: itself, or the nearest enclosing class JADX wrote. */
    public String sourceClassFor(String className) {
        String name = className;
        while (!decompiled.containsKey(name) && name.contains("$")) name = name.substring(0, name.lastIndexOf('$'));
        // With no match the top-level name is returned anyway, and getSource may then give null
        // for it.
        return decompiled.containsKey(name) ? name : Names.topLevelClass(className);
    }

    /** The decompiled source of the class, or null when JADX wrote none. */
    public String getSource(String sourceClass) {
        File file = decompiled.get(sourceClass);
        try {
            return file == null ? null : Files.readString(file.toPath());
        } catch (IOException e) {
            // A read failure is treated the same as a class without source.
            return null;
        }
    }

    /**
     * The 0-based lines of text that declare the method of a Soot signature: a constructor by its
     * class's simple name, an overload by its parameter count. A method whose overloads have the
     * same count is found on each of their lines.
     */
    public List<Integer> findMethodLines(String text, String methodSignature) {
        // "<a.B: void m(int,java.lang.String)>" gives name "m" (after the last space before '('),
        // parameters "int,java.lang.String" and count 2, since the parameters are split on commas.
        int open = methodSignature.indexOf('(');
        String name = methodSignature.substring(methodSignature.lastIndexOf(' ', open) + 1, open);
        String parameters = methodSignature.substring(open + 1, methodSignature.lastIndexOf(')'));
        int count = parameters.isEmpty() ? 0 : parameters.split(",").length;
        String head;
        // A static initializer appears as a "static {" block, so the pattern has no capture group
        // and no count check.
        if (name.equals("<clinit>")) {
            head = "static";
        } else if (name.equals("<init>")) {
            // "a.B$Inner" has simple name "B$Inner", and the constructor is sought as "Inner(...)"
            // after any modifiers or annotations.
            String cls = Names.simpleName(Names.classOf("methods", methodSignature));
            // An anonymous class ("Outer$1") declares no constructor in source.
            head = "(?:[\\w@]+\\s+)*" + Pattern.quote(cls.substring(cls.lastIndexOf('$') + 1)) + "\\s*\\((.*)\\)";
        } else {
            // One or more type or modifier tokens, which may hold generics, arrays and wildcards,
            // come before the name; the group captures the parameter text.
            head = "(?:[\\w@.<>\\[\\]?,]+\\s+)+" + Pattern.quote(name) + "\\s*\\((.*)\\)";
        }
        // Declarations end the line with an opening brace; calls and "new X(...) {" do not count.
        Pattern declaration = Pattern.compile("^\\s*(?!.*\\b(?:new|return)\\s)" + head + "\\s*(?:throws [\\w.$, ]+)?\\{\\s*$");
        // The negative lookahead drops any line containing "new " or "return ", whatever follows.
        List<Integer> lines = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so indexes stay line numbers even when the text
        // ends in blank lines.
        String[] all = text.split("\n", -1);
        for (int i = 0; i < all.length; i++) {
            Matcher m = declaration.matcher(all[i]);
            // groupCount 0 only for the static head, so every "static {" line in the text is
            // reported for a <clinit>.
            if (m.matches() && (m.groupCount() == 0 || count(m.group(1)) == count)) lines.add(i);
        }
        return lines;
    }

    /**
     * Removes innermost generic brackets repeatedly so their commas are not counted: "Map<String,
     * List<Integer>> m, int n" becomes "Map<String, List> m, int n", then "Map m, int n", giving
     * 2. The loop stops when a pass changes nothing, as with an unmatched '<'; blank text gives 0.
     */
    private static int count(String parameters) {
        String p = parameters;
        while (p.contains("<")) {
            String stripped = p.replaceAll("<[^<>]*>", "");
            if (stripped.equals(p)) break;
            p = stripped;
        }
        return p.isBlank() ? 0 : p.split(",").length;
    }

    /**
     * For each line of text that declares one of the methods (all of the source class), those
     * methods and their coverage from coveredSet.
     */
    public Map<Integer, LineCoverage> methodCoverage(String sourceClass, String text, List<String> methods, Set<String> coveredSet) {
        Map<Integer, LineCoverage> lines = new TreeMap<>();
        for (String method : methods) {
            for (int line : findMethodLines(text, method)) {
                // TreeMap keeps lines ascending; methods matched on the same line, like overloads
                // with equal counts, share one entry.
                LineCoverage lc = lines.computeIfAbsent(line, k -> new LineCoverage());
                lc.methods.add(method);
                if (coveredSet.contains(method)) lc.covered++;
            }
        }
        return lines;
    }
}
