package com.seltevel.covra.session;

import com.google.gson.Gson;
import com.jordansamhi.androspecter.files.LibrariesManager;
import com.seltevel.covra.androlog.Summarizer;
import com.seltevel.covra.utils.Constants;
import com.seltevel.covra.utils.JADXDecompiler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import soot.G;
import soot.ModulePathSourceLocator;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.jimple.ClassConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;
import soot.options.Options;

/**
 * The static half of a session: reads the manifest, summarizes the APK's probes with Soot (or
 * takes them from an earlier analysis of the same APK), writes the transition graph and
 * decompiles with JADX.
 */
public class AnalysisPipeline {

    /** The steps, as the loading screen lists them. */
    public enum Step {
        MANIFEST("Reading the manifest"),
        SOOT("Analyzing the APK with Soot"),
        GRAPH("Building the transition graph"),
        JADX("Decompiling with JADX");

        /**
         * The text shown for the step on the loading screen.
         */
        public final String label;

        Step(String label) {
            this.label = label;
        }
    }

    /** Told about each step as it runs; called on the pipeline's thread. */
    public interface Listener {
        void started(Step step);

        void progress(Step step, int percent);

        void finished(Step step, String detail);

        void skipped(Step step, String reason);
    }

    /** What the analysis found. */
    public static class Result {
        public final AppInfo app;
        /** Metric key to its items, every key of Constants.METRICS present. */
        public final Map<String, Set<String>> summary;
        /** The probes' log identifiers. */
        public final Set<String> identifiers;
        /** Top-level class name to its decompiled .java file; empty when not decompiled. */
        public final Map<String, File> decompiled;
        /** Why JADX gave no sources although it was asked for; "" otherwise. */
        public final String jadxMessage;
        public final File wtgFile;
        /** JADX's decoded AndroidManifest.xml, or null. */
        public final File manifestFile;
        /**
         * True when Soot was skipped and the summary and graph came from the cache file.
         */
        public final boolean fromCache;

        Result(AppInfo app, Analysis analysis, Map<String, File> decompiled, String jadxMessage, File wtgFile,
               File manifestFile, boolean fromCache) {
            this.app = app;
            this.summary = analysis.summary;
            this.identifiers = analysis.identifiers;
            this.decompiled = decompiled;
            this.jadxMessage = jadxMessage;
            this.wtgFile = wtgFile;
            this.manifestFile = manifestFile;
            this.fromCache = fromCache;
        }

        /** Why no coverage can be recorded with the session's identifier, or null when it can. */
        public String instrumentationWarning(SessionConfig config) {
            if (identifiers.isEmpty()) {
                return "No AndroLog probes were found in this APK, so no coverage can be recorded. Instrument it with AndroLog first.";
            }
            // Matched exactly and case-sensitively against the identifiers found in the probes.
            // For identifiers {"A", "B"} and a session identifier "C", the message reads: "A",
            // "B", not "C".
            if (!identifiers.contains(config.logIdentifier)) {
                return "The probes in this APK log with the identifier \"" + String.join("\", \"", identifiers)
                        + "\", not \"" + config.logIdentifier + "\". Start a new session with that log identifier.";
            }
            return null;
        }
    }

    /** The part of an analysis that the cache keeps. */
    private static class Analysis {
        /**
         * Serialized by Gson into the cache file, so renaming these fields makes old cache files
         * load with null fields.
         */
        Map<String, Set<String>> summary;
        Set<String> identifiers;
        /**
         * The DOT text of the transition graph, cached along with the summary.
         */
        String graph;
    }

    private final SessionConfig config;
    private final Listener listener;

    public AnalysisPipeline(SessionConfig config, Listener listener) {
        this.config = config;
        this.listener = listener;
    }

    /** Runs every step; a failure of any step but JADX is thrown. */
    public Result run() throws Exception {
        File apk = new File(config.apkPath);
        listener.started(Step.MANIFEST);
        AppInfo app = AppInfo.read(apk);
        listener.finished(Step.MANIFEST, app.packageName.isEmpty() ? "No package name" : app.packageName);

        // The whole APK is hashed, so any change to its bytes selects a different cache entry.
        String sha = sha256(apk);
        // Two entries per APK, because the library option changes both the summary and the graph.
        // An example is HOME_FOLDER/analysis/<sha>-libraries, with .json and .dot added below.
        File cache = new File(Constants.HOME_FOLDER, "analysis" + File.separator + sha
                + (config.includeLibraries ? "-libraries" : "-app"));
        File cacheFile = new File(cache + ".json");
        Gson gson = new Gson();
        Analysis analysis = null;
        if (config.useCache && cacheFile.isFile()) {
            // Gson returns null for an empty file, so a cache file left empty falls through to a
            // fresh analysis.
            analysis = gson.fromJson(Files.readString(cacheFile.toPath()), Analysis.class);
            listener.skipped(Step.SOOT, "Reusing the previous analysis of this APK");
        }
        boolean fromCache = analysis != null;
        if (!fromCache) {
            listener.started(Step.SOOT);
            loadApk(apk, config.platformsPath);
            listener.progress(Step.SOOT, 50);
            // The Summarizer is a shared singleton, so it is reset before each build to drop the
            // previous APK's results.
            Summarizer.v().reset();
            Summarizer.v().build(config.includeLibraries);
            analysis = new Analysis();
            analysis.summary = new LinkedHashMap<>();
            for (String metric : Constants.METRICS) {
                // Every metric gets a sorted set, empty when the Summarizer has nothing for it,
                // which keeps the promise that each key is present.
                analysis.summary.put(metric, new TreeSet<>(Summarizer.v().getSummary().getOrDefault(metric, Set.of())));
            }
            analysis.identifiers = new TreeSet<>(Summarizer.v().getLogIdentifiers());
            listener.finished(Step.SOOT, analysis.summary.get("statements").size() + " statements, "
                    + analysis.summary.get("methods").size() + " methods");
        }

        listener.started(Step.GRAPH);
        // The graph is computed only after loadApk, since it reads the Soot Scene. The cache is
        // written only once the graph is in the Analysis.
        if (!fromCache) {
            analysis.graph = transitionGraph(config.includeLibraries);
            Files.createDirectories(cacheFile.getParentFile().toPath());
            Files.writeString(cacheFile.toPath(), gson.toJson(analysis));
        }
        File wtgFile = new File(cache + ".dot");
        Files.createDirectories(wtgFile.getParentFile().toPath());
        // The .dot file is rewritten even on a cache hit, so it exists whenever the Result points
        // to it.
        Files.writeString(wtgFile.toPath(), analysis.graph);
        // Counts the arrows: text with 3 occurrences of " -> " splits into 4 pieces, which gives 3
        // transitions. The limit of -1 keeps trailing empty pieces.
        listener.finished(Step.GRAPH, analysis.graph.split(" -> ", -1).length - 1 + " transitions");

        Map<String, File> decompiled = new HashMap<>();
        File manifestFile = null;
        String jadxMessage = "";
        if (!config.useJadx) {
            listener.skipped(Step.JADX, "Not requested");
        } else if (!JADXDecompiler.v().hasExecutable()) {
            jadxMessage = "JADX was not found.";
            listener.skipped(Step.JADX, jadxMessage);
        } else {
            listener.started(Step.JADX);
            try {
                File out = JADXDecompiler.v().decompile(apk, sha, percent -> listener.progress(Step.JADX, percent));
                Path sources = new File(out, "sources").toPath();
                try (Stream<Path> files = Files.walk(sources)) {
                    files.filter(f -> f.toString().endsWith(".java")).forEach(f -> {
                        // A relative path becomes a class name: com/a/B.java turns into
                        // com.a.B.java, and the substring below drops the 5 characters of ".java"
                        // to leave com.a.B.
                        String name = sources.relativize(f).toString().replace(File.separatorChar, '.');
                        // JADX moves classes of the default package into "defpackage".
                        decompiled.put(name.substring(0, name.length() - 5).replaceFirst("^defpackage\\.", ""), f.toFile());
                    });
                }
                File manifest = new File(out, "resources" + File.separator + "AndroidManifest.xml");
                // Left null when JADX wrote no decoded manifest.
                manifestFile = manifest.isFile() ? manifest : null;
                listener.finished(Step.JADX, decompiled.size() + " classes");
            } catch (Exception e) {
                jadxMessage = "JADX could not decompile this APK (" + e.getMessage() + ").";
                listener.skipped(Step.JADX, jadxMessage);
            }
        }
        return new Result(app, analysis, decompiled, jadxMessage, wtgFile, manifestFile, fromCache);
    }

    /**
     * Loads the APK in a fresh Soot, with the Android platforms folder and, since a platform jar
     * may hold only android.*, the running JDK's classes.
     */
    public static void loadApk(File apk, String platformsPath) {
        // Clears all of Soot's global state, so classes from an earlier APK do not leak into this
        // load.
        G.reset();
        Options options = Options.v();
        options.set_src_prec(Options.src_prec_apk);
        options.set_process_dir(List.of(apk.getAbsolutePath()));
        options.set_android_jars(platformsPath);
        // Puts the running JDK's module classes on the classpath. Prepending keeps the Android jar
        // as well.
        options.set_soot_classpath(ModulePathSourceLocator.DUMMY_CLASSPATH_JDK9_FS);
        options.set_prepend_classpath(true);
        // Phantom references let classes that cannot be resolved still load, instead of failing
        // the whole load.
        options.set_allow_phantom_refs(true);
        options.set_output_format(Options.output_format_none);
        options.set_process_multiple_dex(true);
        Scene.v().loadNecessaryClasses();
    }

    /**
     * The DOT graph of the loaded APK's activities, with an edge A -> B where code of activity A or
     * of its inner classes builds an Intent from the class constant of activity B.
     */
    private static String transitionGraph(boolean includeLibraries) {
        Set<String> activities = new TreeSet<>();
        for (SootClass c : Scene.v().getApplicationClasses()) {
            // Abstract activities are left out, and library activities are kept only when
            // libraries are included.
            if (!c.isAbstract() && isActivity(c) && (includeLibraries || !LibrariesManager.v().isLibrary(c))) {
                activities.add(c.getName());
            }
        }
        Set<String> edges = new TreeSet<>();
        for (SootClass c : Scene.v().getApplicationClasses()) {
            String from = c.getName();
            while (!activities.contains(from) && from.contains("$")) from = from.substring(0, from.lastIndexOf('$'));
            if (!activities.contains(from)) continue;
            for (SootMethod m : c.getMethods()) {
                if (!m.isConcrete()) continue;
                // Bodies are built on demand, so only concrete methods have one to retrieve.
                for (Unit u : m.retrieveActiveBody().getUnits()) {
                    if (!((Stmt) u).containsInvokeExpr()) continue;
                    InvokeExpr ie = ((Stmt) u).getInvokeExpr();
                    // Only calls to an Intent constructor count. Activity classes reached in any
                    // other way add no edge.
                    if (!ie.getMethodRef().getName().equals("<init>")
                            || !ie.getMethodRef().getDeclaringClass().getName().equals("android.content.Intent")) continue;
                    for (Value arg : ie.getArgs()) {
                        // Any constructor argument that is the class constant of a known activity
                        // adds an edge, whatever its position in the call.
                        if (arg instanceof ClassConstant cc && activities.contains(cc.toSootType().toString())) {
                            edges.add("  \"" + from + "\" -> \"" + cc.toSootType() + "\";\n");
                        }
                    }
                }
            }
        }
        // Nodes come first, then edges, both in sorted order, so the same APK always gives the
        // same text.
        StringBuilder dot = new StringBuilder("digraph WTG {\n");
        for (String activity : activities) dot.append("  \"").append(activity).append("\";\n");
        edges.forEach(dot::append);
        return dot.append("}\n").toString();
    }

    private static boolean isActivity(SootClass c) {
        for (SootClass s = c; s.hasSuperclass(); s = s.getSuperclass()) {
            // Checks the supertype chain above c, so android.app.Activity itself is not counted as
            // an activity.
            if (s.getSuperclass().getName().equals("android.app.Activity")) return true;
        }
        return false;
    }

    private static String sha256(File file) throws Exception {
        // The whole APK is read into memory to hash it.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }
}
