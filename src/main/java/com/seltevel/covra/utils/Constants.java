/*
 * Holds shared constants: the data folder under the user's home, the logs folder inside it, and
 * the ordered list of coverage metric keys. The folder paths are built once, when the class loads,
 * and the private constructor keeps the class from being instantiated.
 */
package com.seltevel.covra.utils;

import java.io.File;
import java.util.List;

/**
 * Shared constants: CovRA's data folders and the coverage metric keys.
 */
public final class Constants {

    /** CovRA's data folder in the user's home: settings, analysis cache and JADX output. */
    public static final String HOME_FOLDER = System.getProperty("user.home") + File.separator + ".covra";

    /** Default folder for the log files that adb captures. */
    public static final String LOGS_FOLDER = HOME_FOLDER + File.separator + "logs";

    /** The coverage metrics, in the order the views list them. */
    public static final List<String> METRICS = List.of("statements", "methods", "classes", "activities",
            "services", "broadcast-receivers", "content-providers");

    private Constants() {
    }
}
