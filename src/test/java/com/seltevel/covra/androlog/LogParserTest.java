/*
 * Checks LogParser, reached through its shared instance v(). The parser turns logcat lines into a
 * metric key and a payload. It accepts threadtime and brief lines whose tag equals the identifier
 * exactly, maps probe types to metric keys, and rejects other tags, unknown types and malformed
 * lines. It reports each item only once until reset. Because the instance is shared, reset runs
 * before each test so earlier items do not count as duplicates.
 */
package com.seltevel.covra.androlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogParserTest {

    private final LogParser parser = LogParser.v();

    @BeforeEach
    void reset() {
        parser.reset();
    }

    @Test
    void readsThreadtimeAndBriefLinesOfTheIdentifier() {
        assertEquals(Map.entry("methods", "<a.B: void c(int)>"),
                parser.parse("01-02 10:00:00.123  1234  1240 D ANDROLOG: METHOD=<a.B: void c(int)>\r", "ANDROLOG"));
        assertEquals(Map.entry("statements", "<a.B: void c(int)>|x = 1"),
                parser.parse("D/ANDROLOG( 1234): STATEMENT=<a.B: void c(int)>|x = 1", "ANDROLOG"));
        assertEquals(Map.entry("broadcast-receivers", "a.R"),
                parser.parse("I/TAG     (   7): BROADCASTRECEIVER=a.R", "TAG"));
    }

    @Test
    void ignoresOtherTagsUnknownTypesAndMalformedLines() {
        assertNull(parser.parse("01-02 10:00:00.123  1234  1240 D OTHER   : CLASS=a.B", "ANDROLOG"));
        // The tag must match whole; a longer tag that merely starts with the identifier is
        // rejected.
        assertNull(parser.parse("D/ANDROLOGX( 1234): CLASS=a.B", "ANDROLOG"));
        assertNull(parser.parse("D/ANDROLOG( 1234): WIDGET=a.B", "ANDROLOG"));
        assertNull(parser.parse("D/ANDROLOG( 1234): CLASS=", "ANDROLOG"));
        assertNull(parser.parse("D/ANDROLOG( 1234): no payload", "ANDROLOG"));
        assertNull(parser.parse("--------- beginning of main", "ANDROLOG"));
        assertNull(parser.parse("CLASS=a.B", "ANDROLOG"));
    }

    @Test
    void reportsEachItemOnceUntilReset() {
        String line = "D/ANDROLOG( 1234): ACTIVITY=a.Main";
        assertEquals(Map.entry("activities", "a.Main"), parser.parse(line, "ANDROLOG"));
        // The same type and payload in the other line format still counts as a duplicate.
        assertNull(parser.parse("01-02 10:00:01.000  1234  1240 D ANDROLOG: ACTIVITY=a.Main", "ANDROLOG"));
        // The same payload under another type is another item.
        assertEquals(Map.entry("classes", "a.Main"), parser.parse("D/ANDROLOG( 1234): CLASS=a.Main", "ANDROLOG"));
        parser.reset();
        assertEquals(Map.entry("activities", "a.Main"), parser.parse(line, "ANDROLOG"));
    }
}
