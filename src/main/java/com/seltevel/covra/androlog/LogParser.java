/*
 * Turns logcat lines into (metric, item) pairs for the coverage an instrumented app reports,
 * dropping lines with other tags, unknown probe types and repeats. A line is tried against the
 * threadtime layout first and the brief layout second. Its tag must equal the session identifier
 * exactly, and its message is split at the first '='. The singleton from v() keeps one set of
 * reported messages for every caller, so each item comes out once until reset().
 */
package com.seltevel.covra.androlog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the coverage that an instrumented app logs: lines tagged with the session's identifier
 * whose message is "TYPE=payload", as logcat prints them in its threadtime or brief format.
 */
public class LogParser {

    /**
     * Lazily created shared instance; the items it has reported stay until reset().
     */
    private static LogParser instance;

    /** threadtime: "01-02 10:00:00.123  1234  1240 D ANDROLOG: METHOD=&lt;a.B: void c()&gt;". */
    private static final Pattern THREADTIME = Pattern.compile(
            "\\d\\d-\\d\\d\\s+\\d\\d:\\d\\d:\\d\\d\\.\\d+\\s+\\d+\\s+\\d+\\s+[VDIWEFA]\\s+(.*?)\\s*: (.*)");
    /** brief: "D/ANDROLOG( 1234): METHOD=&lt;a.B: void c()&gt;". */
    private static final Pattern BRIEF = Pattern.compile("[VDIWEFA]/(.*?)\\s*\\(\\s*\\d+\\): (.*)");

    /** Probe types, as Summarizer reads them, to their metric keys. */
    private static final Map<String, String> METRICS = Map.of(
            "STATEMENT", "statements",
            "METHOD", "methods",
            "CLASS", "classes",
            "ACTIVITY", "activities",
            "SERVICE", "services",
            "BROADCASTRECEIVER", "broadcast-receivers",
            "CONTENTPROVIDER", "content-providers");

    /**
     * Whole messages such as "METHOD=<a.B: void c()>" already returned; the same payload under
     * another probe type is a different key.
     */
    private final Set<String> seen = new HashSet<>();

    private LogParser() {
    }

    public static LogParser v() {
        if (instance == null) {
            instance = new LogParser();
        }
        return instance;
    }

    /** Forgets the items reported so far. */
    public synchronized void reset() {
        seen.clear();
    }

    /**
     * The metric and item that a log line reports for {@code identifier}, or null when the line
     * is not such a probe line or its item was already reported since the last reset().
     */
    public synchronized Map.Entry<String, String> parse(String line, String identifier) {
        // Trailing blanks include the '\r' of logs written on Windows.
        String text = line.stripTrailing();
        Matcher m = THREADTIME.matcher(text);
        if (!m.matches()) {
            m = BRIEF.matcher(text);
            if (!m.matches()) return null;
        }
        // Group 1 is the tag with trailing blanks left out by the lazy group, so brief
        // "D/ANDROLOG( 1234): ..." gives "ANDROLOG".
        if (!m.group(1).equals(identifier)) return null;

        String message = m.group(2);
        int eq = message.indexOf('=');
        // Splits at the first '=', so a payload may itself hold '='; "METHOD=<a.B: void c()>"
        // gives eq 6, type "METHOD", metric "methods".
        String metric = eq < 0 ? null : METRICS.get(message.substring(0, eq));
        // An empty payload ("METHOD=") is rejected, and seen.add comes last so only lines passing
        // every other check are remembered.
        if (metric == null || eq == message.length() - 1 || !seen.add(message)) return null;
        return Map.entry(metric, message.substring(eq + 1));
    }
}
