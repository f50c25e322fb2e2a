/*
 * Builds a small APK for the tests from the smali resource. Each class is split into its own file,
 * and its probe lines are replaced by calls that log through LogCheckerClass. The result is
 * assembled into classes.dex with smali and zipped together with a binary manifest. While copying
 * lines, build tracks the current class and method as Soot signatures, so each probe payload names
 * what it marks. types turns descriptor lists into the comma-separated type names those signatures
 * use.
 */
package com.seltevel.covra;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

/**
 * The tests' AndroLog-instrumented APK (package com.demo): testapp.smali, whose "@TYPE" lines are
 * probes (CLASS and components name the class, METHOD the method, STATEMENT "method|text").
 */
public final class TestApk {

    /** The Android platforms folder (holding android-16/android.jar) that the build prepares. */
    public static final String PLATFORMS = "target/platforms";

    /**
     * Uses ANDROLOG, the same identifier the parser and summary tests expect.
     */
    public static File build(Path dir) throws Exception {
        return build(dir, "ANDROLOG");
    }

    /** Builds dir/app.apk whose probes log with the identifier, or without probes when it is null. */
    public static File build(Path dir, String identifier) throws Exception {
        Path src = Files.createDirectories(dir.resolve("smali"));
        // The split is made before each line that starts a ".class " directive, so every piece
        // holds exactly one class.
        String[] classes = Files.readString(Path.of("src/test/resources/testapp.smali")).split("\n(?=\\.class )");
        for (int i = 0; i < classes.length; i++) {
            StringBuilder out = new StringBuilder();
            String cls = "", method = "";
            for (String line : classes[i].split("\n")) {
                // The last word of the line, such as "La/b/C;" for a class directive or
                // "m(ILa/B;)V" for a method.
                String last = line.substring(line.lastIndexOf(' ') + 1);
                int open = last.indexOf('('), close = last.indexOf(')');
                // A class directive "La/b/C;" passes through types and becomes "a.b.C".
                if (line.startsWith(".class")) cls = types(last);
                // In class a.b.C, ".method public m(ILa/B;)V" becomes "<a.b.C: void m(int,a.B)>":
                // the return type comes after ")", the name before "(", and the parameters in
                // between.
                if (line.startsWith(".method")) method = "<" + cls + ": " + types(last.substring(close + 1)) + " "
                        + last.substring(0, open) + "(" + types(last.substring(open + 1, close)) + ")>";
                // Ordinary lines are copied as they are. With a null identifier, probe lines are
                // simply dropped, which gives an APK without probes.
                if (!line.startsWith("@")) out.append(line).append('\n');
                else if (identifier != null) {
                    String[] probe = line.substring(1).split(" ", 2);
                    // A METHOD probe gets the method signature, a probe with text gets
                    // "signature|text", and a bare probe gets the class name. For example,
                    // "@STATEMENT x = 1" gives "<...>|x = 1".
                    String payload = probe[0].equals("METHOD") ? method : probe.length > 1 ? method + "|" + probe[1] : cls;
                    // Quotes in the payload are escaped so the const-string stays one literal. The
                    // inserted call overwrites registers v0 and v1.
                    out.append(String.format("const-string v0, \"%s=%s\"%nconst-string v1, \"%s\"%ninvoke-static {v0, v1}, "
                            + "LLogCheckerClass;->log(Ljava/lang/String;Ljava/lang/String;)V%n", probe[0], payload.replace("\"", "\\\""), identifier));
                }
            }
            Files.writeString(src.resolve(i + ".smali"), out);
        }
        SmaliOptions options = new SmaliOptions();
        options.apiLevel = 21;
        options.outputDexFile = dir.resolve("classes.dex").toString();
        if (!Smali.assemble(options, List.of(src.toString()))) throw new IllegalStateException("smali failed");

        AxmlWriter manifest = new AxmlWriter();
        String ns = "http://schemas.android.com/apk/res/android";
        manifest.ns("android", ns, -1);
        NodeVisitor root = manifest.child(null, "manifest");
        root.attr(null, "package", -1, NodeVisitor.TYPE_STRING, "com.demo");
        root.attr(ns, "versionName", 0x0101021c, NodeVisitor.TYPE_STRING, "1.2");
        // uses-sdk carries a minimum of 15 and a target of 16, which the manifest reader can
        // report.
        NodeVisitor sdk = root.child(null, "uses-sdk");
        sdk.attr(ns, "minSdkVersion", 0x0101020c, NodeVisitor.TYPE_FIRST_INT, 15);
        sdk.attr(ns, "targetSdkVersion", 0x01010270, NodeVisitor.TYPE_FIRST_INT, 16);

        File apk = dir.resolve("app.apk").toFile();
        // The archive holds only the manifest and the dex file.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest.toByteArray());
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(dir.resolve("classes.dex")));
        }
        return apk;
    }

    /** Soot's names of the types in a descriptor list: "ILa/B;" gives "int,a.B". */
    private static String types(String descriptors) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < descriptors.length(); i++) {
            // For an object type starting with 'L', the name runs to the next ';'; every other
            // type is one letter. For "ILa/B;", 'I' gives int, then "La/B;" gives a.B, and i jumps
            // to the ';'.
            int end = descriptors.charAt(i) == 'L' ? descriptors.indexOf(';', i) : i;
            out.append(out.length() > 0 ? "," : "").append(end > i ? descriptors.substring(i + 1, end).replace('/', '.')
                    : List.of("void", "boolean", "int", "long").get("VZIJ".indexOf(descriptors.charAt(i))));
            i = end;
        }
        return out.toString();
    }
}
