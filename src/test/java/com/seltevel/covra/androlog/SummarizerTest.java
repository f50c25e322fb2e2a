/*
 * Builds the test APK, loads it through AnalysisPipeline, and checks how many items Summarizer
 * finds per metric, first without and then with library code. It also checks some exact items and
 * the log identifier found in the probes. Summarizer is one shared instance, so each summary is
 * reset before it is built.
 */
package com.seltevel.covra.androlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestApk;
import com.seltevel.covra.session.AnalysisPipeline;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SummarizerTest {

    /**
     * Summarizer.v() is shared, so reset clears the previous summary before build runs on the APK
     * just loaded. Only the set sizes are returned, keyed by metric.
     */
    private static Map<String, Integer> summarize(Path dir, boolean includeLibraries) throws Exception {
        AnalysisPipeline.loadApk(TestApk.build(dir), TestApk.PLATFORMS);
        Summarizer.v().reset();
        Summarizer.v().build(includeLibraries);
        Map<String, Integer> sizes = new TreeMap<>();
        Summarizer.v().getSummary().forEach((metric, items) -> sizes.put(metric, items.size()));
        return sizes;
    }

    @Test
    void summarizesTheAppsProbesAndLibrariesOnlyWhenAsked(@TempDir Path dir) throws Exception {
        // LogCheckerClass's own probes and the statements that are probe calls do not count.
        assertEquals(Map.of("classes", 7, "methods", 10, "statements", 7, "activities", 2, "services", 1,
                "broadcast-receivers", 1, "content-providers", 1), summarize(dir, false));
        Map<String, Set<String>> summary = Summarizer.v().getSummary();
        assertEquals(Set.of("com.demo.MainActivity", "com.demo.SecondActivity"), summary.get("activities"));
        assertEquals(Set.of("com.demo.BootReceiver"), summary.get("broadcast-receivers"));
        // The anonymous inner class's constructor takes its outer SecondActivity instance as a
        // parameter.
        assertTrue(summary.get("methods").contains("<com.demo.SecondActivity$1: void <init>(com.demo.SecondActivity)>"));
        assertTrue(summary.get("statements").contains("<com.demo.MainActivity: void onCreate(android.os.Bundle)>"
                + "|specialinvoke r0.<android.app.Activity: void onCreate(android.os.Bundle)>(r1)"));
        assertEquals(Set.of("ANDROLOG"), Summarizer.v().getLogIdentifiers());

        // A separate subfolder keeps the second build from overwriting the first one's files.
        // Including libraries adds one class, one method and one statement: 8, 11 and 8 instead of
        // 7, 10 and 7.
        Map<String, Integer> withLibraries = summarize(dir.resolve("libraries"), true);
        assertEquals(8, withLibraries.get("classes"));
        assertEquals(11, withLibraries.get("methods"));
        assertEquals(8, withLibraries.get("statements"));
        assertTrue(Summarizer.v().getSummary().get("classes").contains("androidx.core.Lib"));
    }
}
