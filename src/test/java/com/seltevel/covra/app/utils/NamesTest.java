/*
 * Checks how Names splits items for the views. A statement is its method signature, "|", then the
 * statement text. A method shows name and parameters first and its class second. A component shows
 * its simple name and its package. topLevelClass drops the part from "$" on, and metrics other
 * than methods and statements have no method.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NamesTest {

    private static final String METHOD = "<a.b.C$In: java.lang.String m(int,a.b.D)>";

    @Test
    void splitsSignaturesAndStatementsAsTheViewsShowThem() {
        String stmt = METHOD + "|$r0 = <a.b.D: int f>";
        assertEquals("a.b.C$In", Names.classOf("statements", stmt));
        assertEquals(METHOD, Names.methodOf("statements", stmt));
        assertEquals("$r0 = <a.b.D: int f>", Names.primary("statements", stmt));
        // The statement's secondary text drops the package and return type but keeps the nested
        // class: "C$In.m(int,a.b.D)".
        assertEquals("C$In.m(int,a.b.D)", Names.secondary("statements", stmt));
        assertEquals("m(int,a.b.D)", Names.primary("methods", METHOD));
        assertEquals("a.b.C$In", Names.secondary("methods", METHOD));
        assertEquals("a.b.C", Names.topLevelClass(Names.classOf("methods", METHOD)));
        assertEquals("Main", Names.primary("activities", "a.b.Main"));
        assertEquals("a.b", Names.secondary("activities", "a.b.Main"));
        // A name without a dot has an empty package.
        assertEquals("", Names.packageName("Main"));
        assertNull(Names.methodOf("classes", "a.b.Main"));
    }
}
