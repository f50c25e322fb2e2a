/*
 * Checks that findMethodLines maps a Soot method signature to the 0-based indexes of matching
 * declaration lines in Java source text.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CodeManagerTest {

    /**
     * The calls put(1) and put(i, new Box(...)) never appear in the expected lists, so calls are
     * not declarations.
     */
    private static final String TEXT = String.join("\n",
            "public class Box<T> {",
            "    public Box(Map<String, T> values, int size) {",
            "        put(1);",
            "    }",
            "    private void put(int i) {",
            "        return put(i, new Box(null, 0) {",
            "    public final synchronized void put(int i, Map<String, List<T>> more) throws IOException {",
            "}");

    @Test
    void findsDeclarationsByNameAndParameterCount() {
        CodeManager code = new CodeManager();
        // The comma inside Map<String, T> does not split a parameter.
        assertEquals(List.of(1), code.findMethodLines(TEXT, "<a.Box: void <init>(java.util.Map,int)>"));
        assertEquals(List.of(4), code.findMethodLines(TEXT, "<a.Box: void put(int)>"));
        assertEquals(List.of(6), code.findMethodLines(TEXT, "<a.Box: void put(int,java.util.Map)>"));
        // No zero-parameter put gives an empty list.
        assertEquals(List.of(), code.findMethodLines(TEXT, "<a.Box: void put()>"));
    }
}
