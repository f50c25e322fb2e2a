package com.seltevel.covra.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestApk;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CodeManager.LineState;
import com.seltevel.covra.app.utils.WTGParser;
import com.seltevel.covra.utils.JADXDecompiler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalysisPipelineTest {

    /**
     * Never cleared between runs, so a step found here may have been skipped by any earlier run in
     * the same test.
     */
    private final List<AnalysisPipeline.Step> skipped = new ArrayList<>();
    private final SessionConfig config = new SessionConfig();

    {
        // Set once per test instance. run() overwrites only the APK, platforms, JADX and cache
        // fields, so a test that changes includeLibraries keeps that value for its later runs.
        config.logIdentifier = "ANDROLOG";
        config.includeLibraries = false;
    }

    /**
     * Runs the pipeline synchronously on the shared config. The listener ignores started, progress
     * and finished events and records only skipped steps.
     */
    private AnalysisPipeline.Result run(Path apk, boolean useJadx, boolean useCache, String platforms) throws Exception {
        config.apkPath = apk.toString();
        config.platformsPath = platforms;
        config.useJadx = useJadx;
        config.useCache = useCache;
        return new AnalysisPipeline(config, new AnalysisPipeline.Listener() {
            public void started(AnalysisPipeline.Step step) {
            }

            public void progress(AnalysisPipeline.Step step, int percent) {
            }

            public void finished(AnalysisPipeline.Step step, String detail) {
            }

            public void skipped(AnalysisPipeline.Step step, String reason) {
                skipped.add(step);
            }
        }).run();
    }

    @Test
    void analyzesTheApkThenReusesTheAnalysisOfTheSameApk(@TempDir Path dir) throws Exception {
        JADXDecompiler.v().setExecutable("");
        Path apk = TestApk.build(dir).toPath();
        AnalysisPipeline.Result r = run(apk, true, false, TestApk.PLATFORMS);
        assertEquals(List.of("com.demo", "1.2", 15, 16), List.of(r.app.packageName, r.app.versionName, r.app.minSdk, r.app.targetSdk));
        Map<String, Integer> sizes = new TreeMap<>();
        // Only the number of items per metric is compared; Map equality compares entries, so the
        // TreeMap against Map.of does not matter.
        r.summary.forEach((metric, items) -> sizes.put(metric, items.size()));
        assertEquals(Map.of("classes", 7, "methods", 10, "statements", 7, "activities", 2, "services", 1,
                "broadcast-receivers", 1, "content-providers", 1), sizes);
        WTGParser.Graph graph = WTGParser.parse(r.wtgFile);
        assertEquals(Set.of("com.demo.MainActivity", "com.demo.SecondActivity"), graph.nodes);
        // SecondActivity's transition is built in its inner-class listener.
        assertEquals(Set.of(new WTGParser.Edge("com.demo.MainActivity", "com.demo.SecondActivity"),
                new WTGParser.Edge("com.demo.SecondActivity", "com.demo.MainActivity")), Set.copyOf(graph.edges));
        assertTrue(r.decompiled.isEmpty());
        assertFalse(r.jadxMessage.isEmpty());
        assertFalse(r.fromCache);
        // A null warning means the default test APK's probes carry the configured ANDROLOG
        // identifier.
        assertNull(r.instrumentationWarning(config));

        // Soot could not run with this platforms folder: the second run must come from the cache.
        AnalysisPipeline.Result cached = run(apk, false, true, "missing");
        assertTrue(cached.fromCache);
        assertTrue(skipped.contains(AnalysisPipeline.Step.SOOT));
        assertEquals(r.summary, cached.summary);
        assertEquals(graph.edges, WTGParser.parse(cached.wtgFile).edges);
        assertEquals("", cached.jadxMessage);
        // An analysis without library code is no answer for one with it.
        config.includeLibraries = true;
        // Now the cached analysis does not fit and the platforms path still cannot run Soot, so
        // the run fails instead of answering.
        assertThrows(Exception.class, () -> run(apk, false, true, "missing"));
    }

    @Test
    void warnsWhenTheApkHasNoProbesOrProbesOfAnotherIdentifier(@TempDir Path dir) throws Exception {
        // Each APK gets its own subfolder. A null identifier builds an APK with no probes, and
        // OTHER builds one whose probes use an identifier other than the configured one.
        AnalysisPipeline.Result none = run(TestApk.build(dir.resolve("none"), null).toPath(), false, false, TestApk.PLATFORMS);
        assertTrue(none.instrumentationWarning(config).startsWith("No AndroLog probes"));
        AnalysisPipeline.Result other = run(TestApk.build(dir.resolve("other"), "OTHER").toPath(), false, false, TestApk.PLATFORMS);
        assertTrue(other.instrumentationWarning(config).contains("\"OTHER\", not \"ANDROLOG\""));
    }

    @Test
    void decompilesWithJadxAndMarksDeclaredMethodsByCoverage(@TempDir Path dir) throws Exception {
        // Resolved against the working directory, so the JADX script under stubs is found only
        // when tests run from the folder holding stubs.
        JADXDecompiler.v().setExecutable(Path.of("stubs/jadx/bin/jadx").toAbsolutePath().toString());
        AnalysisPipeline.Result r = run(TestApk.build(dir).toPath(), true, false, TestApk.PLATFORMS);
        assertEquals("", r.jadxMessage);
        assertTrue(Files.readString(r.manifestFile.toPath()).contains("package=\"com.demo\""));
        CodeManager code = new CodeManager();
        code.setDecompiledCode(r.decompiled);
        assertTrue(code.sourceClasses().containsAll(List.of("LogCheckerClass", "com.demo.MainActivity", "com.demo.Util")));
        // The anonymous inner class SecondActivity$1 has no source of its own and maps to its
        // outer class.
        assertEquals("com.demo.SecondActivity", code.sourceClassFor("com.demo.SecondActivity$1"));

        String util = code.getSource("com.demo.Util");
        String init = "<com.demo.Util: void <init>()>", twiceInt = "<com.demo.Util: int twice(int)>";
        // methodCoverage takes the class, its source text, the declared method signatures and the
        // covered subset, and returns a LineCoverage keyed by source line number.
        Map<Integer, CodeManager.LineCoverage> lines = code.methodCoverage("com.demo.Util", util,
                List.of(init, twiceInt, "<com.demo.Util: long twice(long)>"), Set.of(init, twiceInt));
        // Both overloads take one parameter, so each of their lines holds both: partly covered.
        assertEquals(3, lines.size());
        assertEquals(List.of(LineState.COVERED, LineState.PARTIAL, LineState.PARTIAL),
                lines.values().stream().map(CodeManager.LineCoverage::state).toList());
        String onClick = "<com.demo.SecondActivity$1: void onClick(android.view.View)>";
        // A method of the inner class is placed in the outer class's source. With an empty covered
        // set, its line is UNCOVERED.
        assertEquals(LineState.UNCOVERED, code.methodCoverage("com.demo.SecondActivity", code.getSource("com.demo.SecondActivity"),
                List.of(onClick), Set.of()).values().iterator().next().state());
    }
}
