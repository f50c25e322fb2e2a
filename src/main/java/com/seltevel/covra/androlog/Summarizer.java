/*
 * Collects coverage facts about an app by scanning Soot method bodies for static calls on
 * LogCheckerClass whose first argument is a string constant of the form "TYPE=value", and filing
 * each value under a category such as "methods", "classes" or "activities". Four body transformers
 * are registered in the "jtp" pack, and build then runs the packs so each transformer sees every
 * body. A second string-constant argument of a matching call is kept separately as a log
 * identifier. Results build up in the shared singleton's collections until reset clears them.
 */
package com.seltevel.covra.androlog;

import com.jordansamhi.androspecter.SootUtils;
import com.jordansamhi.androspecter.files.LibrariesManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import soot.Body;
import soot.BodyTransformer;
import soot.PackManager;
import soot.SootClass;
import soot.SootMethod;
import soot.Transform;
import soot.Unit;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;

/**
 * Build a summary of an APK.
 */
public class Summarizer {

    /**
     * Shared instance returned by v(); created on the first call.
     */
    private static Summarizer instance;

    private SootUtils su;
    /**
     * Maps a category name to its distinct probe payloads, so a value logged many times appears
     * once.
     */
    private final Map<String, Set<String>> summary = new ConcurrentHashMap<>();
    private final Set<String> logIdentifiers = ConcurrentHashMap.newKeySet();

    private Summarizer() {
    }

    public static Summarizer v() {
        if (instance == null) {
            instance = new Summarizer();
        }
        return instance;
    }

    public void reset() {
        summary.clear();
        logIdentifiers.clear();
    }

    public void setSootUtils(SootUtils su) {
        this.su = su;
    }

    /**
     * Wraps the lambda in a BodyTransformer so it runs on each method body when the packs are run.
     */
    private void addTransformation(String phaseName, Consumer<Body> logic) {
        PackManager.v().getPack("jtp").add(
                new Transform(phaseName, new BodyTransformer() {
                    @Override
                    protected void internalTransform(Body b, String phaseName, Map<String, String> options) {
                        logic.accept(b);
                    }
                })
        );
    }

    /**
     * The first value for a key creates that key's set; later values for the same key join it.
     */
    private synchronized void increment(String key, String value) {
        summary.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(value);
    }

    /**
     * Example: with logType "METHOD", a call whose first argument is "METHOD=<a.B: void c()>"
     * passes "<a.B: void c()>" to action, while "CLASS=..." is skipped; calls with fewer than two
     * arguments or a non-constant first argument are ignored.
     */
    private void forEachProbe(Body b, String logType, Consumer<String> action) {
        for (Unit u : b.getUnits()) {
            Stmt stmt = (Stmt) u;
            if (!stmt.containsInvokeExpr()) continue;

            InvokeExpr ie = stmt.getInvokeExpr();

            if (!ie.getMethodRef().getDeclaringClass().getName().equals("LogCheckerClass")) continue;
            if (!(ie.getArgCount() >= 2 && ie.getArg(0) instanceof StringConstant)) continue;

            String message = ((StringConstant) ie.getArg(0)).value;
            if (!message.startsWith(logType + "=")) continue;

            if (ie.getArg(1) instanceof StringConstant) {
                // The identifier is recorded for every matching probe, before the payload is
                // handled.
                logIdentifiers.add(((StringConstant) ie.getArg(1)).value);
            }

            // Adding one to the prefix length also drops the "=" separator.
            action.accept(message.substring(logType.length() + 1));
        }
    }

    private void getInfoMethods(boolean includeLibraries) {
        addTransformation("jtp.methods", b -> {
            // Bodies of the probe class itself are not scanned.
            if (isLogCheckerClass(b.getMethod())) return;
            // Library classes are skipped unless the caller asked for them.
            if (!includeLibraries && LibrariesManager.v().isLibrary(b.getMethod().getDeclaringClass())) return;
            forEachProbe(b, "METHOD", signature -> increment("methods", signature));
        });
    }

    private void getInfoClasses(boolean includeLibraries) {
        addTransformation("jtp.classes", b -> {
            if (isLogCheckerClass(b.getMethod())) return;
            if (!includeLibraries && LibrariesManager.v().isLibrary(b.getMethod().getDeclaringClass())) return;
            forEachProbe(b, "CLASS", className -> increment("classes", className));
        });
    }

    private boolean isLogCheckerClass(SootMethod sm) {
        String className = sm.getDeclaringClass().getName();
        return className.equals("LogCheckerClass");
    }

    private void getInfoComponents(boolean includeLibraries) {
        // Unlike the other scanners, this one does not skip bodies declared in LogCheckerClass.
        addTransformation("jtp.components", b -> {
            SootClass sc = b.getMethod().getDeclaringClass();
            if (!includeLibraries && LibrariesManager.v().isLibrary(sc)) return;
            // The body is walked four times, and each pass keeps only probes with its own prefix.
            forEachProbe(b, "ACTIVITY", name -> increment("activities", name));
            forEachProbe(b, "SERVICE", name -> increment("services", name));
            forEachProbe(b, "BROADCASTRECEIVER", name -> increment("broadcast-receivers", name));
            forEachProbe(b, "CONTENTPROVIDER", name -> increment("content-providers", name));
        });
    }

    private void getInfoStatements(boolean includeLibraries) {
        addTransformation("jtp.statements", b -> {
            if (isLogCheckerClass(b.getMethod())) return;
            if (!includeLibraries && LibrariesManager.v().isLibrary(b.getMethod().getDeclaringClass())) return;
            forEachProbe(b, "STATEMENT", stmt_log -> {
                // The text after ">|" is the logged statement; if ">|" is missing, indexOf gives
                // -1 and the check runs on the payload from its second character.
                String stmt = stmt_log.substring(stmt_log.indexOf(">|") + 2);
                // Probe calls that were themselves logged as statements are left out, but the
                // stored entry is the full payload, not just the statement part.
                if (!stmt.startsWith("staticinvoke <LogCheckerClass:")) {
                    increment("statements", stmt_log);
                }
            });
        });
    }

    /**
     * Registration order sets the order of the phases within "jtp"; runPacks then applies all of
     * them to the loaded bodies.
     */
    public void build(boolean includeLibraries) {
        getInfoClasses(includeLibraries);
        getInfoComponents(includeLibraries);
        getInfoMethods(includeLibraries);
        getInfoStatements(includeLibraries);
        PackManager.v().runPacks();
    }

    /**
     * Returns the live map, so later runs or a reset change what callers hold.
     */
    public Map<String, Set<String>> getSummary() {
        return summary;
    }

    public Set<String> getLogIdentifiers() {
        return logIdentifiers;
    }

}
