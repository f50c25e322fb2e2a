package com.seltevel.covra.session;

import java.io.File;
import java.util.List;

import soot.G;
import soot.ModulePathSourceLocator;
import soot.Scene;
import soot.options.Options;

/**
 * The static half of a session: reads the APK and analyzes it.
 */
public class AnalysisPipeline {

    /**
     * Loads the APK in a fresh Soot, with the Android platforms folder and, since a platform jar
     * may hold only android.*, the running JDK's classes.
     */
    public static void loadApk(File apk, String platformsPath) {
        G.reset();
        Options options = Options.v();
        options.set_src_prec(Options.src_prec_apk);
        options.set_process_dir(List.of(apk.getAbsolutePath()));
        options.set_android_jars(platformsPath);
        options.set_soot_classpath(ModulePathSourceLocator.DUMMY_CLASSPATH_JDK9_FS);
        options.set_prepend_classpath(true);
        options.set_allow_phantom_refs(true);
        options.set_output_format(Options.output_format_none);
        options.set_process_multiple_dex(true);
        Scene.v().loadNecessaryClasses();
    }
}
