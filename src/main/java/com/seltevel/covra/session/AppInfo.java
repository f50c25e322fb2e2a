/*
 * Reads the package, version name and SDK levels from the binary AndroidManifest.xml inside an
 * APK, using the axml visitor API. One visitor collects attributes into a map and is handed back
 * only for the manifest element and its uses-sdk child, so other elements are never walked.
 */
package com.seltevel.covra.session;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.NodeVisitor;

/**
 * The target app as its manifest describes it; "" or 0 where the manifest says nothing.
 */
public class AppInfo {

    public final String packageName;
    public final String versionName;
    public final int minSdk;
    public final int targetSdk;

    public AppInfo(String packageName, String versionName, int minSdk, int targetSdk) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.minSdk = minSdk;
        this.targetSdk = targetSdk;
    }

    /** Reads the APK's binary AndroidManifest.xml: the manifest's and uses-sdk's attributes. */
    public static AppInfo read(File apk) throws IOException {
        byte[] manifest;
        // The manifest bytes are read fully before the zip closes, and parsing happens afterwards.
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) throw new IOException(apk.getName() + " has no AndroidManifest.xml.");
            manifest = zip.getInputStream(entry).readAllBytes();
        }
        Map<String, Object> values = new HashMap<>();
        NodeVisitor attributes = new NodeVisitor() {
            @Override
            public void attr(String ns, String name, int resourceId, int type, Object value) {
                // The first value seen for a name wins. The manifest element's own attributes come
                // before those of its uses-sdk child.
                values.putIfAbsent(name, value);
            }

            @Override
            public NodeVisitor child(String ns, String name) {
                // Returning this sends uses-sdk's attributes into the same map, while null skips
                // every other child.
                return "uses-sdk".equals(name) ? this : null;
            }
        };
        new AxmlReader(manifest).accept(new AxmlVisitor() {
            @Override
            public NodeVisitor child(String ns, String name) {
                return "manifest".equals(name) ? attributes : null;
            }
        });
        return new AppInfo(text(values.get("package")), text(values.get("versionName")),
                number(values.get("minSdkVersion")), number(values.get("targetSdkVersion")));
    }

    private static String text(Object value) {
        // A non-String value, or a missing one, becomes "".
        return value instanceof String s ? s : "";
    }

    private static int number(Object value) {
        // Only Integer values count. A version given as a string gives 0.
        return value instanceof Integer i ? i : 0;
    }
}
